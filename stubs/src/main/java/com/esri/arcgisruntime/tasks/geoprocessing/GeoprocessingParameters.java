// Stand-in for the map SDK's GeoprocessingParameters: the named inputs of a geoprocessing job and how to run it.
package com.esri.arcgisruntime.tasks.geoprocessing;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeoprocessingParameters {
    public enum ExecutionType { ASYNCHRONOUS_SUBMIT, SYNCHRONOUS_EXECUTE }

    private final ExecutionType executionType;
    private final Map<String, GeoprocessingParameter> inputs = new LinkedHashMap<>();

    public GeoprocessingParameters(ExecutionType executionType) {
        this.executionType = executionType;
    }

    public ExecutionType getExecutionType() {
        return executionType;
    }

    public Map<String, GeoprocessingParameter> getInputs() {
        return inputs;
    }
}
