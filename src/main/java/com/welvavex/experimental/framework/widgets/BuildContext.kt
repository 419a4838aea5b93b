package com.welvavex.experimental.framework.widgets

/**
 * Internal context storing the current Widget being built.
 */
class BuildContext {
    /**
     * Starts null; holds whichever Widget is currently set.
     */
    var widget: Widget? = null
}
