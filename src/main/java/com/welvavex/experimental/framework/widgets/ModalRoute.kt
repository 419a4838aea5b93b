/*
 * An abstract transition route in which subclasses must build the page and may wrap it in
 * transitions.
 */
package com.welvavex.experimental.framework.widgets

abstract class ModalRoute<T>(settings: RouteSettings) : TransitionRoute<T>(settings) {
    /**
     * By default, the page is returned unwrapped. Overrides can wrap child using the animation
     * values.
     */
    open fun buildTransitions(
        context: BuildContext,
        animation: Double,
        secondaryAnimation: Double,
        child: Widget
    ): Widget {
        return child
    }

    abstract fun buildPage(
        context: BuildContext,
        animation: Double,
        secondaryAnimation: Double
    ): Widget
}
