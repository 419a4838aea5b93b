/*
 * Position metadata for one location, built from a device location event, a digitized map geometry
 * or a point, with a source string naming which. Distances are formatted in metres or feet by the
 * State's metric setting. applyExternalTransformation projects this object's raw coordinates out
 * of a configured correction datum with a geographic transformation and writes the result into the
 * metadata passed in.
 */
package com.welvavex.util.arcgis;

import com.esri.arcgisruntime.geometry.GeographicTransformation;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.core.geometry.Point;
import com.welvavex.common.Platform;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.model.location.PositioningConfig;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.location.LocationEvent;
import com.welvavex.unity.location.Timestamp;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class FxPositionMetaData extends BasePositionMetaData {

    private static final long serialVersionUID = -5262684961665048411L;

    /**
     * Leaves every field unset, for filling through init.
     */
    public FxPositionMetaData() {

    }

    /**
     * Event longitude and latitude become X and Y; the fix type is set to GPS for every event.
     */
    public FxPositionMetaData(LocationEvent locationEvent) {
        setX(locationEvent.getLongitude());
        setY(locationEvent.getLatitude());
        setHamsl(locationEvent.getAltitude());
        setHorizontalAccuracy(locationEvent.getErrorRadius());
        setVerticalAccuracy(locationEvent.getAltitudeError());
        setLocationDateTime(locationEvent.getTimestamp());
        setSource("Windows_Location");
        setFixType("GPS");
    }

    @Override
    public FxPositionMetaData init(MapGeometry mapGeometry) {
        // The cast requires super.init to return an FxPositionMetaData; its source is then
        // overwritten.
        FxPositionMetaData positionMetaData = (FxPositionMetaData) super.init(mapGeometry);
        positionMetaData.setSource("Windows_Digitized");
        return positionMetaData;
    }

    @Override
    public FxPositionMetaData init(Point point) {
        FxPositionMetaData positionMetaData = (FxPositionMetaData) super.init(point);
        positionMetaData.setSource("Windows_Geometry");
        return positionMetaData;
    }

    /**
     * Clearing first keeps fields of the current time out of the result; milliseconds are set
     * separately because the six-argument set has no millisecond field.
     */
    private void setLocationDateTime(Timestamp t) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.clear();
        cal.set(t.getYear(), t.getMonth(), t.getDay(), t.getHour(), t.getMinute(), t.getSecond());
        cal.set(Calendar.MILLISECOND, t.getMilliseconds());

        setDateTime(cal.getTime());
    }

    /**
     * Returns null for null; e.g. 1234.5 gives 1,234.500 m in metric, or 1234.5 × 3.28083 ≈
     * 4,050.189 ft otherwise, grouped by the default locale.
     */
    protected String getValueInDisplayUnit(Double value) {
        if (value != null) {
            if (State.getInstance().isUseMetric()) {
                return String.format("%1$,.3f m", value);
            } else {
                // meters to feet
                return String.format("%1$,.3f ft", value * 3.2808333333333333);
            }
        }
        return null;
    }

    /**
     * Reads raw X and Y from this object but writes into positionMetaData, and does nothing unless
     * both a transformation and a correction spatial reference are resolved.
     */
    public void applyExternalTransformation(PositioningConfig positioningConfig, BasePositionMetaData positionMetaData) {
        GeographicTransformation transformation = FxTransformationUtils.INSTANCE.getCorrectionDatumTransformationGT(positioningConfig.getCorrectionDatumTransformation(),
                positioningConfig.getCorrectionDatumTransformationForward());
        SpatialReference correctionSpatialReference = FxTransformationUtils.INSTANCE.getCorrectionDatumSR(positioningConfig.getCorrectionDatum());
        // Without a configured correction datum an RTX fix falls back to a fixed datum id.
        if (correctionSpatialReference == null && positionMetaData.getFixTypeEnum() == BasePositionMetaData.FixType.RTX) {
            correctionSpatialReference = FxTransformationUtils.INSTANCE.getCorrectionDatumSR("104257");
        }
        if (correctionSpatialReference != null && transformation != null) {
            com.esri.arcgisruntime.geometry.Point p = new com.esri.arcgisruntime.geometry.Point(getRawX(), getRawY(),
                    correctionSpatialReference);

            com.esri.arcgisruntime.geometry.Point transformedPoint;
            try {
                // The correction reference and datum transformation are recorded only when
                // projection succeeds.
                transformedPoint = (com.esri.arcgisruntime.geometry.Point) GeometryEngine.project(p,
                        SpatialReference.create(4326), transformation);

                positionMetaData.setCorrectionSrs(positioningConfig.getCorrectionDatum());
                positionMetaData.setDatumTransformation(positioningConfig.getCorrectionDatumTransformation());
            } catch (Exception ex) {
                // Throttles the error log to once per 30000 ms; the untransformed point is then
                // stored instead.
                if (System.currentTimeMillis() - lastErrorLogMillis > 30000) {
                    lastErrorLogMillis = System.currentTimeMillis();
                    LogUtils.e("Failed to transform from spatial reference: " + correctionSpatialReference.getWkid() + " storing untransformed data." + ex.getMessage(), ex);
                }
                transformedPoint = p;
            }

            LogUtils.v("Transformed from (" + p.getX() + " " + p.getY() + ") to: (" + transformedPoint.getX() + " " + transformedPoint.getY() + ")");

            positionMetaData.setX(transformedPoint.getX());
            positionMetaData.setY(transformedPoint.getY());
            positionMetaData.setUnityVersion(Platform.getInstance().getDisplayVersion());
            // The wkid comes from the result point, so after a failed projection it is the
            // correction datum's wkid.
            positionMetaData.setSpatialReference(transformedPoint.getSpatialReference().getWkid());
        }
    }

}
