/*
 * Builds a Swing ComposePanel hosting a Compose column of four outlined buttons, so this settings
 * view can sit inside an AWT or Swing container. Each button only prints its own label to standard
 * output when clicked.
 */
package com.welvavex.unity.compose.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel

class SettingsScreenFactory {
    /**
     * This getter has no backing field, so every read constructs and returns a new panel rather
     * than a shared one.
     */
    val screen: ComposePanel
        get() {
            val composePanel = ComposePanel()
            // Places the panel at the origin with a fixed size of 800 by 600 pixels.
            composePanel.setBounds(0, 0, 800, 600)
            composePanel.setContent {
                SettingsScreen()
            }
            return composePanel
        }
}

@Composable
private fun SettingsScreen() {
    // Fills the panel and stacks the buttons down from the top-left corner in declaration order.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedButton(
            onClick = {
                println("Setting A")
            }
        ) {
            Text("Setting A")
        }
        OutlinedButton(
            onClick = {
                println("Setting B")
            }
        ) {
            Text("Setting B")
        }
        OutlinedButton(
            onClick = {
                println("Setting C")
            }
        ) {
            Text("Setting C")
        }
        OutlinedButton(
            onClick = {
                println("Setting D")
            }
        ) {
            Text("Setting D")
        }
    }
}
