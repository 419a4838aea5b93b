/*
 * Declares an abstract modal route kind with no behaviour of its own.
 */
package com.welvavex.experimental.framework.widgets

abstract class PopupRoute<T>(settings: RouteSettings) : ModalRoute<T>(settings)
