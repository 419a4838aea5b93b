/*
 * Empty abstract base type shared by stateless and stateful widgets.
 */
package com.welvavex.experimental.framework.widgets

abstract class Widget
