// Stand-in for the map SDK's Unit: a unit of measure with its names.
package com.esri.arcgisruntime.geometry;

public abstract class Unit {
    private final String abbreviation;
    private final String displayName;

    Unit(String abbreviation, String displayName) {
        this.abbreviation = abbreviation;
        this.displayName = displayName;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
