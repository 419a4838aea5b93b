package com.welvavex.unity.forms.attributetype;

import com.esri.core.geometry.Geometry;
import com.welvavex.unity.forms.CustomFieldData;

/**
 * Request to capture a point.
 *
 */
public class CapturePointEvent {
    private final CustomFieldData fieldData;
    private final Geometry.Type geometryType;

    /**
     * Both values are stored as given, including null, and never change after construction.
     */
    public CapturePointEvent(CustomFieldData fieldData, Geometry.Type geometryType) {
        this.fieldData = fieldData;
        // The geometry type travels with the field so handlers know what kind of capture is
        // requested.
        this.geometryType = geometryType;
    }

    /**
     * Get the geometry type for the event.
     *
     * @return the geometry type for the event.
     */
    public Geometry.Type getGeometryType() {
        return geometryType;
    }

    /**
     * Get the field data for the event.
     *
     * @return the field data for the event.
     */
    public CustomFieldData getFieldData() {
        return fieldData;
    }

}
