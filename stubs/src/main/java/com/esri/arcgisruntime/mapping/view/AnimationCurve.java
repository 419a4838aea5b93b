// Stand-in for the map SDK's AnimationCurve enum.
package com.esri.arcgisruntime.mapping.view;

public enum AnimationCurve { LINEAR, EASE_IN_OUT_SINE }
