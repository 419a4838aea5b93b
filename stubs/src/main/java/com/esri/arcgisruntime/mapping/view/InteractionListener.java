// Stand-in for the map SDK's InteractionListener: what a map view does with the mouse events it receives.
package com.esri.arcgisruntime.mapping.view;

import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

public interface InteractionListener {
    default void onMouseClicked(MouseEvent event) {
    }

    default void onMousePressed(MouseEvent event) {
    }

    default void onMouseReleased(MouseEvent event) {
    }

    default void onMouseDragged(MouseEvent event) {
    }

    default void onScroll(ScrollEvent event) {
    }
}
