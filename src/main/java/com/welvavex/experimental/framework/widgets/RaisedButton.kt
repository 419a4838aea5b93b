/*
 * Configures a JFoenix button that skips focus traversal, mnemonic parsing and the visual focus
 * indicator.
 */
package com.welvavex.experimental.framework.widgets

import com.jfoenix.controls.JFXButton

@JavaFxDsl
class RaisedButton :
    JFXButton() {
    init {
        isFocusTraversable = false
        isMnemonicParsing = false
        isDisableVisualFocus = true
    }
}
