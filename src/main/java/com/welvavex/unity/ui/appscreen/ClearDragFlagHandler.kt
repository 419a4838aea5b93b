/*
 * Mouse handler that sets the shared drag flag back to false on every event it receives.
 */
package com.welvavex.unity.ui.appscreen

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import kotlin.jvm.internal.Ref

internal class ClearDragFlagHandler(private val isDragged: Ref.BooleanRef) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        isDragged.element = false
    }
}
