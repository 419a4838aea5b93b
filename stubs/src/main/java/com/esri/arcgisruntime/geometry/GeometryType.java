// Stand-in for the map SDK's GeometryType enum.
package com.esri.arcgisruntime.geometry;

public enum GeometryType { POINT, ENVELOPE, POLYLINE, POLYGON, MULTIPOINT, UNKNOWN }
