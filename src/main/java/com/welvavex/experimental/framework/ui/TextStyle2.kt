/*
 * Carries TextStyle's fields except fontVariation, with no copy or font-loading methods.
 */
package com.welvavex.experimental.framework.ui

class TextStyle2(
  val fontSize: Double = 14.0,
  val fontWeight: FontWeight = FontWeight.normal,
  val fontStyle: FontStyle = FontStyle.normal,
  val fontFamily: String,
  val color: Color,
)
