/*
 * Holds an optional function from BuildContext to Widget. build invokes that function on the given
 * context.
 */
package com.welvavex.experimental.framework.widgets

class Builder {
    private var builder: ((BuildContext) -> Widget)? = null

    fun build(context: BuildContext): Widget {
        return builder!!.invoke(context)
    }

    fun getBuilder() = builder
}
