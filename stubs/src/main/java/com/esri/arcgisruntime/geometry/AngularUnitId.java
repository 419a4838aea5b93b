// Stand-in for the map SDK's AngularUnitId enum.
package com.esri.arcgisruntime.geometry;

public enum AngularUnitId { DEGREES }
