// Stand-in for the map SDK's GeoprocessingResult: the named outputs of a finished geoprocessing job.
package com.esri.arcgisruntime.tasks.geoprocessing;

import java.util.Collections;
import java.util.Map;

public final class GeoprocessingResult {
    private final Map<String, GeoprocessingParameter> outputs;

    GeoprocessingResult(Map<String, GeoprocessingParameter> outputs) {
        this.outputs = Collections.unmodifiableMap(outputs);
    }

    public Map<String, GeoprocessingParameter> getOutputs() {
        return outputs;
    }
}
