/*
 * A JavaFX VBox marked with JavaFxDsl so that nested builder lambdas stay scoped.
 */
package com.welvavex.experimental.framework.widgets

import javafx.scene.layout.VBox

@JavaFxDsl
class Column : VBox()
