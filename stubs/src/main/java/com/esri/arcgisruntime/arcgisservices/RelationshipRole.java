// Stand-in for the map SDK's RelationshipRole enum.
package com.esri.arcgisruntime.arcgisservices;

public enum RelationshipRole { ORIGIN, DESTINATION, UNKNOWN }
