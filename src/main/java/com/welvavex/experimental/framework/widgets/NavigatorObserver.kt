/*
 * Declares callbacks an observer receives when routes are pushed, popped, removed or replaced, and
 * when user gestures start or stop.
 */
package com.welvavex.experimental.framework.widgets

interface NavigatorObserver {
    fun <T> didPop(route: Route<T>, previousRoute: Route<T>)
    fun <T> didPush(route: Route<T>, previousRoute: Route<T>)
    fun <T> didRemove(route: Route<T>, previousRoute: Route<T>)
    fun <T> didReplace(newRoute: Route<T>, oldRoute: Route<T>)
    fun didStartUserGesture()
    fun didStopUserGesture()
}
