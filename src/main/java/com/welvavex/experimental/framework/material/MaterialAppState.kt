/*
 * Supplies the state object that MaterialApp.createState returns, and builds the app's content
 * from it; the navigator fields here are set up but not consulted by build.
 */
package com.welvavex.experimental.framework.material

import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EmptyWidget
import com.welvavex.experimental.framework.widgets.NavigatorObserver
import com.welvavex.experimental.framework.widgets.StatefulWidget
import com.welvavex.experimental.framework.widgets.Widget
import com.welvavex.experimental.framework.widgets.WidgetState

/**
 * State for [MaterialApp].
 */
internal class MaterialAppState : WidgetState<StatefulWidget>() {

    private var haveNavigator: Boolean = false

    // This variable is not used.
    private var navigatorObservers: List<NavigatorObserver> = mutableListOf()

    // Not implemented yet.
    private fun updateNavigator() {
    }

    /**
     * Ignores the context and the MaterialApp's home, routes and title, so each call yields a new
     * EmptyWidget.
     */
    override fun build(context: BuildContext): Widget {

        return EmptyWidget()
    }
}
