package com.welvavex.unity.location;

/**
 * Platform hook for compass maths. No instance is set unless a platform provides one, and then the
 * magnetic declination stays 0.
 */
public abstract class BaseCompassUtils {

    private static BaseCompassUtils instance;

    public static BaseCompassUtils getInstance() {
        return instance;
    }

    public static void setInstance(BaseCompassUtils baseCompassUtils) {
        instance = baseCompassUtils;
    }

    /**
     * The magnetic declination in degrees at a WGS 84 position (x = longitude, y = latitude) and
     * altitude in metres.
     */
    public abstract float calculateMagneticDeclinationDegrees(double x, double y, double altitude);
}
