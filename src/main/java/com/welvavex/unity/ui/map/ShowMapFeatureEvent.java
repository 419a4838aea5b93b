/*
 * Mutable event configured through chained setters that each return this instance; both flags
 * default to false and the map state to null until set. It holds the same fields and offers the
 * same setters as LocateMapFeatureEvent.
 */
package com.welvavex.unity.ui.map;

import com.welvavex.unity.data.MapState;
import com.welvavex.util.AbstractEvent;

public class ShowMapFeatureEvent extends AbstractEvent {
    private boolean fullScreen;
    private boolean clearsMap;
    private MapState mapState;

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isClearsMap() {
        return clearsMap;
    }

    public ShowMapFeatureEvent setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    public ShowMapFeatureEvent setClearsMap(boolean clearsMap) {
        this.clearsMap = clearsMap;
        return this;
    }

    @Override
    public String toString() {
        // Omits the map state, listing only the two flags and the superclass text.
        return "ShowMapFeatureEvent{" +
                "fullScreen=" + fullScreen +
                ", clearsMap=" + clearsMap +
                ", super=" + super.toString() +
                '}';
    }

    public ShowMapFeatureEvent setMapState(MapState mapState) {
        this.mapState = mapState;
        return this;
    }

    public MapState getMapState() {
        return this.mapState;
    }
}
