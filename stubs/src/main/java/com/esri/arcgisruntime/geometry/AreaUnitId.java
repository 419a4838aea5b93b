// Stand-in for the map SDK's AreaUnitId enum.
package com.esri.arcgisruntime.geometry;

public enum AreaUnitId { SQUARE_METERS, SQUARE_FEET }
