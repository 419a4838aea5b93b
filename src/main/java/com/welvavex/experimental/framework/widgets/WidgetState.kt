/*
 * Holds an optional reference to its widget and builds a widget from a context.
 */
package com.welvavex.experimental.framework.widgets

abstract class WidgetState<T: StatefulWidget> {
    var widget: T? = null
    abstract fun build(context: BuildContext): Widget
}
