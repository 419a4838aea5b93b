/*
 * WidgetsApp carries app-level settings (navigator key, home widget, named route builders, route
 * generators, observers and title) as a stateful widget whose createState returns a new
 * WidgetsAppState.
 */
package com.welvavex.experimental.framework.widgets

class WidgetsApp(
    var key :String? ="",
    var navigatorKey: NavigatorState?=null,
    var home: Widget?=null,
    var routes: Map<String, (BuildContext) ->Widget>?=null,
     val initialRoute:  String?=null,
    var onGenerateRoute: ((RouteSettings) -> Route<Any>)?=null,
    var onUnknownRoute: ((RouteSettings) -> Route<Any>)?=null,
    var navigatorObservers:  List<NavigatorObserver> = mutableListOf(),
     val title: String? = null
) : StatefulWidget() {
    override fun createState():WidgetState<StatefulWidget> =WidgetsAppState()
}
