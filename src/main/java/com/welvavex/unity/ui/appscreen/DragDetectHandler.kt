package com.welvavex.unity.ui.appscreen

import com.jfoenix.controls.JFXDrawer
import javafx.collections.ObservableList
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import kotlin.jvm.internal.Ref

internal class DragDetectHandler<T : Event>(private val isDragged: Ref.BooleanRef) :
    EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        // Mark as dragged when the event targets the drawer's side pane
        // or one of the side pane's direct children.
        val source = it.source
        // Reading sidePane[0] requires at least one side-pane node; an empty list throws.
        if (source is JFXDrawer && source.sidePane[0] is BorderPane) {
            val borderPane: BorderPane = (source.sidePane[0] as BorderPane)
            val nodes: ObservableList<Node> = borderPane.children;
            // Only direct children match; a deeper descendant as target leaves the flag unchanged.
            val child = nodes.firstOrNull { node -> node == it.target }
            when (child) {
                null -> if (source.sidePane[0] == it.target) {
                    isDragged.element = true
                }
                else -> {
                    isDragged.element = true
                }
            }
        }

        // The flag is never cleared here, so once set every later event is consumed until reset
        // elsewhere.
        if (isDragged.element) {
            // Consume the event while dragging
            it.consume()
        }
    }
}
