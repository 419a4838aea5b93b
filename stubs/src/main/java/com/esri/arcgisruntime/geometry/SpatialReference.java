// Stand-in for the map SDK's SpatialReference: a coordinate system by WKID or well-known text (definitions from proj4j).
package com.esri.arcgisruntime.geometry;

import com.esri.arcgisruntime.internal.Projection;

public final class SpatialReference {
    private final int wkid;
    private final String wkText;

    private SpatialReference(int wkid, String wkText) {
        this.wkid = wkid;
        this.wkText = wkText;
    }

    public static SpatialReference create(int wkid) {
        if (wkid <= 0) {
            throw new IllegalArgumentException("Invalid WKID " + wkid);
        }
        return new SpatialReference(wkid, Projection.wktOf(wkid));
    }

    public static SpatialReference create(String wkText) {
        if (wkText == null || wkText.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty spatial reference text");
        }
        return new SpatialReference(Projection.wkidOf(wkText), wkText.trim());
    }

    public int getWkid() {
        return wkid;
    }

    public String getWKText() {
        return wkText;
    }

    public boolean isGeographic() {
        return Projection.isGeographic(this);
    }

    public boolean isProjected() {
        return !isGeographic();
    }

    /**
     * In this stub, any projected unit other than metres, international feet and US survey feet
     * comes back as metres, and every geographic system comes back as degrees. The SDK instead
     * reports the system's own unit.
     */
    public Unit getUnit() {
        if (isGeographic()) {
            return new AngularUnit(AngularUnitId.DEGREES);
        }
        double toMetres = Projection.metresPerUnit(this);
        LinearUnitId id = LinearUnitId.METERS;
        if (Math.abs(toMetres - 0.3048) < 1e-7) {
            id = LinearUnitId.FEET;
        } else if (Math.abs(toMetres - 1200.0 / 3937.0) < 1e-7) {
            id = LinearUnitId.US_SURVEY_FEET;
        }
        return new LinearUnit(id);
    }

    com.esri.core.geometry.SpatialReference toCore() {
        try {
            return wkid > 0 ? com.esri.core.geometry.SpatialReference.create(wkid)
                    : com.esri.core.geometry.SpatialReference.create(wkText);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SpatialReference)) {
            return false;
        }
        SpatialReference other = (SpatialReference) o;
        if (wkid > 0 || other.wkid > 0) {
            return Projection.latestWkid(wkid) == Projection.latestWkid(other.wkid);
        }
        return java.util.Objects.equals(wkText, other.wkText);
    }

    @Override
    public int hashCode() {
        return wkid > 0 ? Projection.latestWkid(wkid) : java.util.Objects.hashCode(wkText);
    }

    @Override
    public String toString() {
        return wkid > 0 ? "SpatialReference[" + wkid + "]" : "SpatialReference[" + wkText + "]";
    }
}
