/*
 * A widget that describes itself by building another widget from a context.
 */
package com.welvavex.experimental.framework.widgets

abstract class StatelessWidget : Widget() {
    abstract fun build(context: BuildContext): Widget
}
