package com.welvavex.common.proj4;

/**
 * A point worked on in place by the transforms. For geodetic points x is the longitude and y the
 * latitude, both in radians, and z the height; for geocentric points all three are lengths.
 */
public class XYZ {
    public double x;
    public double y;
    public double z;

    public XYZ() {
    }

    public XYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * A geodetic point from a longitude and latitude in degrees.
     */
    public static XYZ createFromDegrees(double xDegrees, double yDegrees, double z) {
        return new XYZ(Math.toRadians(xDegrees), Math.toRadians(yDegrees), z);
    }

    public double getXDegrees() {
        return Math.toDegrees(x);
    }

    public double getYDegrees() {
        return Math.toDegrees(y);
    }
}
