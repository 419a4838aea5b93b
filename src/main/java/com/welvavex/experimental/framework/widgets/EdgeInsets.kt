/*
 * Builds JavaFX Insets from side-named arguments, Flutter-style.
 */
package com.welvavex.experimental.framework.widgets

import javafx.geometry.Insets

class EdgeInsets {

    companion object {
        /**
         * Insets takes its arguments in the order top, right, bottom, left, so every factory here
         * reorders them. For example, fromLTRB(1, 2, 3, 4) gives top 2, right 3, bottom 4 and left
         * 1.
         */
        fun fromLTRB(left: Double, top: Double, right: Double, bottom: Double): Insets {
            return Insets(top, right, bottom, left)
        }

        /**
         * Start always maps to left and end to right. Layout direction is not consulted.
         */
        fun fromSTEB(start: Double, top: Double, end: Double, bottom: Double): Insets {
            return Insets(top, end, bottom, start)
        }

        fun all(value: Double): Insets {
            return Insets(value, value, value, value)
        }

        fun only(left: Double = 0.0, top: Double = 0.0, right: Double = 0.0, bottom: Double = 0.0): Insets {
            return Insets(top, right, bottom, left)
        }

        /**
         * symmetric(4.0, 8.0) gives Insets(4, 8, 4, 8): 4 on top and bottom, and 8 on left and
         * right.
         */
        fun symmetric(vertical: Double = 0.0, horizontal: Double = 0.0): Insets {
            return Insets(vertical, horizontal, vertical, horizontal)
        }
    }
}
