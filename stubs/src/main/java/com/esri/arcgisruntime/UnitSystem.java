// Stand-in for the map SDK's UnitSystem enum.
package com.esri.arcgisruntime;

public enum UnitSystem { METRIC, IMPERIAL }
