/*
 * A Widget subclass with no parameters and no members of its own.
 */
package com.welvavex.experimental.framework.widgets

class EmptyWidget(

) : Widget() {
}
