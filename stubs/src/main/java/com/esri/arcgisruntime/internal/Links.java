// Stand-in helper for the map SDK: which feature layer shows which feature table.
package com.esri.arcgisruntime.internal;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class Links {
    public static final Map<Object, Object> LAYER_OF_TABLE = Collections.synchronizedMap(new WeakHashMap<>());

    private Links() {
    }
}
