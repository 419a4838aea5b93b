// Stand-in for the map SDK's GeodeticDistanceResult.
package com.esri.arcgisruntime.geometry;

/**
 * Unlike the SDK result, holds no azimuths.
 */
public final class GeodeticDistanceResult {
    private final double distance;
    private final LinearUnit distanceUnit;

    GeodeticDistanceResult(double distance, LinearUnit distanceUnit) {
        this.distance = distance;
        this.distanceUnit = distanceUnit;
    }

    public double getDistance() {
        return distance;
    }

    public LinearUnit getDistanceUnit() {
        return distanceUnit;
    }
}
