// Stand-in for the map SDK's DrawStatus enum.
package com.esri.arcgisruntime.mapping.view;

public enum DrawStatus { IN_PROGRESS, COMPLETED }
