/*
 * Declares an abstract ModalRoute subtype that adds nothing beyond passing settings through.
 */
package com.welvavex.experimental.framework.widgets

abstract class PageRoute<T>(settings: RouteSettings) : ModalRoute<T>(settings) {

}
