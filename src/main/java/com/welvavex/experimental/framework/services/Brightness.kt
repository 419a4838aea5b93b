/*
 * Defines two brightness constants, dark and light, in that order.
 */
package com.welvavex.experimental.framework.services

enum class Brightness {
  dark,
  light,
}
