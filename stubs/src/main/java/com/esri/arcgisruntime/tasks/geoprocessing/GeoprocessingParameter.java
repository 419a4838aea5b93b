// Stand-in for the map SDK's GeoprocessingParameter: an input or output value of a geoprocessing task.
package com.esri.arcgisruntime.tasks.geoprocessing;

public class GeoprocessingParameter {
    GeoprocessingParameter() {
    }
}
