// Stand-in for the map SDK's FeatureSubtype: one subtype code and name of a layer.
package com.esri.arcgisruntime.data;

public final class FeatureSubtype {
    private final Object code;
    private final String name;

    public FeatureSubtype(Object code, String name) {
        this.code = code;
        this.name = name;
    }

    public Object getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
