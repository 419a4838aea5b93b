// Stand-in for the map SDK's GeodeticCurveType enum.
package com.esri.arcgisruntime.geometry;

public enum GeodeticCurveType { GEODESIC }
