/*
 * An abstract Route that forwards its RouteSettings and adds no members.
 */
package com.welvavex.experimental.framework.widgets

abstract class LocalHistoryRoute<T>(settings: RouteSettings) : Route<T>(settings) {

}
