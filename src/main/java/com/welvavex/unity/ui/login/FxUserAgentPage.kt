/*
 * Builds a screen with a read-only address bar above a browser, and the bar follows the browser's
 * current location. The browser is created inside _buildNode, so interceptingBrowser must not be
 * read before that call.
 */
package com.welvavex.unity.ui.login

import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.Screen
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.control.TextField
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class FxUserAgentPage(val hideAction: () -> Unit) : Screen() {
    lateinit var interceptingBrowser: FxInterceptingBrowser
    private lateinit var addressBar: TextField


    override fun _buildNode(context: BuildContext): Node {
        val vBox = VBox(5.0);
        vBox.prefWidth = 800.0
        vBox.prefHeight = 652.0
        var children: ObservableList<Node> = vBox.children

        this.addressBar = TextField();
        this.addressBar.isEditable = false;
        this.interceptingBrowser = FxInterceptingBrowser()
        // Each location change the engine reports is copied into the bar, so the user cannot edit
        // it but it tracks navigation.
        this.interceptingBrowser.webEngine.locationProperty().addListener { observableValue, oldValue, newValue ->
            this.addressBar.text = newValue
        }
        // Gives the browser all the spare height and leaves the bar at its own height.
        VBox.setVgrow(this.interceptingBrowser, Priority.ALWAYS)
        children.addAll(this.addressBar, this.interceptingBrowser)
        return vBox
    }

    override fun onCreate() {

    }

}
