package com.welvavex.experimental.framework.widgets

import kotlinx.coroutines.CompletableDeferred

abstract class Route<T> (val settings: RouteSettings) {
    var navigator: NavigatorState = NavigatorState()
    /**
     * Completed with the pop result by didComplete, so code awaiting it resumes once the route is
     * popped.
     */
    val popped = CompletableDeferred<T>()

    var currentResult: T? = null

    /**
     * Always reports the pop as handled. A second completion of popped is ignored by
     * CompletableDeferred.
     */
    open fun didPop(result: T): Boolean {
        didComplete(result)
        return true
    }

    open fun didComplete(result: T) {
        popped.complete(result)
    }

    open fun didPush() {
        // Override it when you need to be notified when a route is pushed
    }

    open fun didPopNext(nextRoute: Route<T>) {
        // Override it when you need to be notified when a route is popped
    }

    open fun didChangeNext(nextRoute: Route<T>?) {
        // Override it when you need to be notified when the next route is changed
    }

    override fun toString(): String {
        return settings.name
    }
}
