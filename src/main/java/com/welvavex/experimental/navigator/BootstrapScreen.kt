/*
 * Builds a screen whose whole content is one raised button with a dark blue-grey background. No
 * text and no click handler are set on it here.
 */
package com.welvavex.experimental.navigator

import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import javafx.scene.Node

class BootstrapScreen : Screen() {
    override fun _buildNode(context: BuildContext): Node {
        return RaisedButton().apply {
            setBackgroundColor(Colors.blueGrey[800])
        }
    }
}
