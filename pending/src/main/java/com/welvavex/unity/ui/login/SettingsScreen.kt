package com.welvavex.unity.ui.login

import androidx.compose.ui.awt.ComposePanel
import javax.swing.JFrame

class SettingsScreen(composePanel: ComposePanel) : JFrame("Settings Screen") {
    // If you exit the Window, you exit the program
    init {
        setSize(400, 400)
        // Closing only this settings frame ends the whole JVM.
        defaultCloseOperation = EXIT_ON_CLOSE
        layeredPane.add(composePanel)
    }
}
