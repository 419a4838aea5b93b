/*
 * WidgetsAppState is created for WidgetsApp. Its build makes a NavigatorLegacy only when a
 * navigator is held, and it returns an EmptyWidget in every case.
 */
package com.welvavex.experimental.framework.widgets

class WidgetsAppState : WidgetState<StatefulWidget>() {

    private var _navigator: NavigatorState? = null
    private var haveNavigator = false
    var navigatorObservers:List<NavigatorObserver> = mutableListOf()

    private fun updateNavigator() {
    }

    override fun build(context: BuildContext): Widget {

        var navigator: Widget? = null
        if (_navigator != null) {
            navigator = NavigatorLegacy()
        }
        return EmptyWidget()
    }

}
