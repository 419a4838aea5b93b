/*
 * A widget that carries navigator observers and creates its own state object.
 */
package com.welvavex.experimental.framework.widgets

abstract class StatefulWidget (
    var observers: List<NavigatorObserver> = mutableListOf()
) : Widget() {
    abstract fun createState(): WidgetState<StatefulWidget>
}
