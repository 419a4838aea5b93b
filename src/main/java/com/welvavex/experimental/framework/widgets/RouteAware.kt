/*
 * Declares four callbacks for an object notified of push and pop events.
 */
package com.welvavex.experimental.framework.widgets

interface RouteAware {

    fun didPopNext()

    fun didPush()

    fun didPop()

    fun didPushNext()
}
