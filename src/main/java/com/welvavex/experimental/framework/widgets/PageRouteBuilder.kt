/*
 * Adapts two caller-supplied lambdas into a page route: buildPage forwards its context and both
 * animation values to pageBuilder, and buildTransitions passes the same values plus the built
 * child to transitionsBuilder.
 */
package com.welvavex.experimental.framework.widgets

class PageRouteBuilder<T> (
    settings: RouteSettings = RouteSettings(),
    val pageBuilder: (BuildContext, Double, Double) -> Widget,
    val transitionsBuilder: (BuildContext, Double, Double, Widget) -> Widget
): PageRoute<T>(settings) {
    override fun buildPage(
        context: BuildContext,
        animation: Double,
        secondaryAnimation: Double
    ): Widget {
        return pageBuilder(context, animation, secondaryAnimation)
    }

    override fun buildTransitions(
        context: BuildContext,
        animation: Double,
        secondaryAnimation: Double,
        child: Widget
    ): Widget {
        return transitionsBuilder(context, animation, secondaryAnimation, child)
    }
}
