/*
 * Holds a route's name and initial-route flag; toString returns the name.
 */
package com.welvavex.experimental.framework.widgets

class RouteSettings(var name: String = "/", var isInitialRoute: Boolean = false) {
    override fun toString(): String {
        return this.name
    }
}
