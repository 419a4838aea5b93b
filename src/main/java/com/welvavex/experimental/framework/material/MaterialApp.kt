package com.welvavex.experimental.framework.material

import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorObserver
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.experimental.framework.widgets.Route
import com.welvavex.experimental.framework.widgets.RouteSettings
import com.welvavex.experimental.framework.widgets.StatefulWidget
import com.welvavex.experimental.framework.widgets.Widget
import com.welvavex.experimental.framework.widgets.WidgetState

/**
 * A widget that builds itself based on the availability of a Material Design
 * theme.
 *
 * To introduce a material design theme into your app, place a [MaterialApp]
 * at the root of your application.
 */
class MaterialApp(
    var key: String? = "",

    /** See [WidgetsApp.navigatorKey]. */
    var navigatorKey: NavigatorState? = null,

    /** See [WidgetsApp.home]. */
    var home: Widget? = null,

    /** See [WidgetsApp.routes]. */
    var routes: Map<String, (BuildContext) -> Widget>? = null,

    /** See [WidgetsApp.initialRoute]. */
    val initialRoute: String? = null,

    /** See [WidgetsApp.onGenerateRoute]. */
    var onGenerateRoute: ((RouteSettings) -> Route<Any>)? = null,

    /** See [WidgetsApp.onUnknownRoute]. */
    var onUnknownRoute: ((RouteSettings) -> Route<Any>)? = null,

    /** See [WidgetsApp.navigatorObservers]. */
    var navigatorObservers: List<NavigatorObserver> = mutableListOf(),

    /** See [WidgetsApp.title]. */
    val title: String? = null
) : StatefulWidget() {

    /**
     * Each call returns a new MaterialAppState rather than a cached one, so anything held in that
     * state lives only as long as that instance. The concrete class is internal, so code outside
     * this module sees it only as WidgetState<StatefulWidget>.
     */
    override fun createState(): WidgetState<StatefulWidget> {
        return MaterialAppState()
    }
}
