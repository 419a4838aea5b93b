// Stand-in for the map SDK's LinearUnitId enum.
package com.esri.arcgisruntime.geometry;

public enum LinearUnitId { METERS, FEET, US_SURVEY_FEET }
