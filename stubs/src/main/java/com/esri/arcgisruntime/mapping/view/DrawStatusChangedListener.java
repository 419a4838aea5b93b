// Stand-in for the map SDK's DrawStatusChangedListener.
package com.esri.arcgisruntime.mapping.view;

public interface DrawStatusChangedListener {
    void drawStatusChanged(DrawStatusChangedEvent event);
}
