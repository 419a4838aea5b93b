// Stand-in for the map SDK's AreaUnit: an area unit and its size in square metres.
package com.esri.arcgisruntime.geometry;

public class AreaUnit extends Unit {
    private final AreaUnitId id;

    public AreaUnit(AreaUnitId id) {
        super(id == AreaUnitId.SQUARE_METERS ? "m²" : "ft²",
                id == AreaUnitId.SQUARE_METERS ? "Square Meters" : "Square Feet");
        this.id = id;
    }

    public AreaUnitId getAreaUnitId() {
        return id;
    }

    double squareMetres() {
        return id == AreaUnitId.SQUARE_METERS ? 1.0 : 0.3048 * 0.3048;
    }
}
