/*
 * Maps the nine JavaFX Pos constants to shorter camelCase names in a companion object. Callers
 * write Alignment.center for Pos.CENTER and get the same enum constant.
 */
package com.welvavex.experimental.framework.widgets

import javafx.geometry.Pos

class Alignment {

    companion object {
        val topLeft = Pos.TOP_LEFT
        val topCenter = Pos.TOP_CENTER
        val topRight = Pos.TOP_RIGHT
        val centerLeft = Pos.CENTER_LEFT
        val center = Pos.CENTER
        val centerRight = Pos.CENTER_RIGHT
        val bottomLeft = Pos.BOTTOM_LEFT
        val bottomCenter = Pos.BOTTOM_CENTER
        val bottomRight = Pos.BOTTOM_RIGHT
    }
}
