/*
 * Declares an abstract Route subtype that passes its settings straight to Route.
 */
package com.welvavex.experimental.framework.widgets

abstract class OverlayRoute<T>(settings: RouteSettings) : Route<T>(settings) {
}
