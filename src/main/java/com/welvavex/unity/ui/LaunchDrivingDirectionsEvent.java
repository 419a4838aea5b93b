/*
 * Event carrying display text and a map geometry for launching driving directions; fields are set
 * only by the constructor, and the no-argument constructor leaves both null.
 */
package com.welvavex.unity.ui;

import com.welvavex.unity.data.MapGeometry;

public class LaunchDrivingDirectionsEvent
{
	public String getDisplayText() {
        return displayText;
    }
    public MapGeometry getMapGeometry() {
        return mapGeometry;
    }
    private String displayText;
	private MapGeometry mapGeometry;
    public LaunchDrivingDirectionsEvent(String displayText, MapGeometry mapGeometry) {
        this.displayText = displayText;
        this.mapGeometry = mapGeometry;
    }

    public LaunchDrivingDirectionsEvent() {};
}
