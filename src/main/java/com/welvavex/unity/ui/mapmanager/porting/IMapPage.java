/*
 * Map page contract: toggle polygon tools, set selection geometry type, switch auto-pan.
 */
package com.welvavex.unity.ui.mapmanager.porting;

import com.esri.core.geometry.Geometry;

public interface IMapPage {
    void showPolygonTools();
    void hidePolygonTools();
    void setSelectionType(Geometry.Type type);
    void setAutoPanButton(boolean isOn);
}
