// Stand-in for the map SDK's LinearUnit: a length unit and its size in metres.
package com.esri.arcgisruntime.geometry;

public class LinearUnit extends Unit {
    private final LinearUnitId id;

    public LinearUnit(LinearUnitId id) {
        super(id == LinearUnitId.METERS ? "m" : id == LinearUnitId.FEET ? "ft" : "ftUS",
                id == LinearUnitId.METERS ? "Meters" : id == LinearUnitId.FEET ? "Feet" : "US Survey Feet");
        this.id = id;
    }

    public LinearUnitId getLinearUnitId() {
        return id;
    }

    double metres() {
        return id == LinearUnitId.METERS ? 1.0 : id == LinearUnitId.FEET ? 0.3048 : 1200.0 / 3937.0;
    }
}
