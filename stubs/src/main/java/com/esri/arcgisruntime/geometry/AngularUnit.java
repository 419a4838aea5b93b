// Stand-in for the map SDK's AngularUnit.
package com.esri.arcgisruntime.geometry;

public class AngularUnit extends Unit {
    private final AngularUnitId id;

    public AngularUnit(AngularUnitId id) {
        super("°", "Degrees");
        this.id = id;
    }

    public AngularUnitId getAngularUnitId() {
        return id;
    }
}
