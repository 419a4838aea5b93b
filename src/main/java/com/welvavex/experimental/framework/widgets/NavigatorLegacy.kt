/*
 * Exposes static push and pop helpers that forward to one NavigatorState held in the companion
 * object, ignoring the BuildContext they receive. The widget's own fields are not read by these
 * helpers, and createState builds a separate NavigatorState rather than returning the shared one.
 */
package com.welvavex.experimental.framework.widgets

import kotlinx.coroutines.Deferred

class NavigatorLegacy(
    var key: String = "",
    var initialRoute: String = defaultRouteName,
    var onGenerateRoute: ((RouteSettings) -> Route<Any>)? = null,
    var onUnknownRoute: ((RouteSettings) -> Route<Any>)? = null
) : StatefulWidget() {

    override fun createState(): WidgetState<StatefulWidget> {
        return NavigatorState()
    }

    companion object {
        val defaultRouteName = "/"
        var navigator = NavigatorState()

        fun <T> push(context: BuildContext, route: Route<T>): Deferred<T> {
            val navigator = of(context)
            return navigator.push(route)
        }

        fun <T> pop(context: BuildContext, result: T): Boolean {
            val navigator = of(context)
            return navigator.pop(result)
        }

        fun pop(context: BuildContext): Boolean {
            val navigator = of(context)
            // Pops with true as the result when the caller supplies none.
            return navigator.pop(true)
        }

        // Always returns the single shared navigator; the flags are not used.
        fun of(context: BuildContext, rootNavigator: Boolean = false, nullOk: Boolean = false): NavigatorState {
            return this.navigator
        }
    }
}
