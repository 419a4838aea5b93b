/*
 * Mouse handler that sets the shared dragged flag back to false on every event, so the next drag
 * check starts from false.
 */
package com.welvavex.unity.ui.appscreen

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import kotlin.jvm.internal.Ref

internal class ResetDragHandler<T : Event>(private val isDragged: Ref.BooleanRef) :
    EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        isDragged.element = false
    }
}
