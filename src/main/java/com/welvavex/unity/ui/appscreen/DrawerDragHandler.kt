package com.welvavex.unity.ui.appscreen

import com.jfoenix.controls.JFXDrawer
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import kotlin.jvm.internal.Ref

internal class DrawerDragHandler(private val isDragged: Ref.BooleanRef) :
    EventHandler<MouseEvent> {
    /**
     * Checks (and stores) whether the mouse event targets the drawer's side pane or one of its
     * children, and consumes the event in that case. This method only sets the value;
     * [ClearDragFlagHandler] clears it.
     */

    override fun handle(event: MouseEvent) {
        try {
            if (event.source is JFXDrawer) {
                // sidePane[0] throws IndexOutOfBoundsException on an empty side pane; caught
                // below.
                if ((event.source as JFXDrawer).sidePane[0] is BorderPane) {
                    val childView: Node? =
                        ((event.source as JFXDrawer).sidePane[0] as BorderPane).children.firstOrNull { it == event.target }
                    if (childView == null) {
                        // This is the case where the user clicked on the border of the drawer
                        if ((event.source as JFXDrawer).sidePane[0] == event.target) {
                            isDragged.element = true
                        }
                    } else {
                        // dragged occurred within drawer
                        isDragged.element = true
                    }
                }
            }
            // Also consumes when the flag was set by an earlier event and not yet cleared.
            if (isDragged.element) {
                // consume event so that the Drawer doesn't get the result
                event.consume()
            }
        } catch (e: IndexOutOfBoundsException) {
            // Side pane has no children
        }
    }

}
