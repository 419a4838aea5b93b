/*
 * Builds a screen with a navigation toolbar on top, whose back action pops the navigator, and a
 * TelogMeasurementsList in the center made from the constructor's site id and measurements. Each
 * _buildNode call makes a new BorderPane and a new toolbar.
 */
package com.welvavex.unity.forms.webview

import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.unity.R
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.telog.TelogMeasurementsList
import com.welvavex.unity.ws.telog.SiteMeasurementViewModel
import javafx.scene.Node
import javafx.scene.layout.BorderPane

class MeasurementListScreen(private var siteId: Long?,
                            private var measurements: List<SiteMeasurementViewModel>?) : Screen() {
    /**
     * Assigned only in _buildNode, so reading it before the first build throws.
     */
    private lateinit var rootPane: BorderPane
    private var navigationToolbar: NavigationToolbar? = null

    override fun buildNavigationToolbar(): NavigationToolbar? {
        navigationToolbar = NavigationToolbar(title = getText(R.string.tab_title_measurements),
                backgroundColor = Colors.navigationToolbarColor, onBack = { Navigator.pop() })
        return navigationToolbar
    }

    override fun _buildNode(context: BuildContext): Node {
        rootPane = BorderPane()

        // buildNavigationToolbar always returns a new non-null toolbar, so the !! holds. It gets a
        // fresh BuildContext rather than the one passed in.
        rootPane.top = buildNavigationToolbar()!!.buildNode(BuildContext())
        val telogMeasurementsList = TelogMeasurementsList(siteId, measurements, contextMode = true)
        rootPane.center = telogMeasurementsList.root
        return rootPane
    }
}
