// Stand-in for the map SDK's DrawStatusChangedEvent.
package com.esri.arcgisruntime.mapping.view;

public final class DrawStatusChangedEvent {
    private final GeoView source;
    private final DrawStatus drawStatus;

    DrawStatusChangedEvent(GeoView source, DrawStatus drawStatus) {
        this.source = source;
        this.drawStatus = drawStatus;
    }

    public GeoView getSource() {
        return source;
    }

    public DrawStatus getDrawStatus() {
        return drawStatus;
    }
}
