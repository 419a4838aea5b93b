package com.welvavex.unity.forms.attributetype;

import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.forms.CustomFieldData;

import java.util.List;

/**
 * Request to create geometry.
 *
 */
public class CreateGeometryEvent {
    private final CustomFieldData fieldData;
    private final MapGeometry mapGeometry;
    private final List<? extends BasePositionMetaData> points;

    /**
     * All three values are stored as given and never reassigned.
     */
    public CreateGeometryEvent(CustomFieldData fieldData, MapGeometry mapGeometry,
            List<? extends BasePositionMetaData> points) {
        this.fieldData = fieldData;
        this.mapGeometry = mapGeometry;
        // The list is kept by reference, not copied, so later changes to the caller's list show
        // through getPoints.
        this.points = points;
    }

    /**
     * Get the field data for the event.
     *
     * @return the field data for the event.
     */
    public CustomFieldData getFieldData() {
        return fieldData;
    }

    /**
     * Get the map geometry for the event.
     *
     * @return the map geometry for the event.
     */
    public MapGeometry getMapGeometry() {
        return mapGeometry;
    }

    /**
     * Get the points for the event.
     *
     * @return the points for the event.
     */
    public List<? extends BasePositionMetaData> getPoints() {
        return points;
    }

}
