/*
 * Gives a position its runtime geometry by casting its map geometry to FxMapGeometry and returning
 * the native geometry.
 */
@file:JvmName("PositionGraphicKt")

package com.welvavex.unity.ui.mapmanager.porting

import com.esri.arcgisruntime.geometry.Geometry
import com.welvavex.common.FxMapGeometry
import com.welvavex.util.arcgis.FxPositionMetaData

fun FxPositionMetaData.geometry() : Geometry = (this.toMapGeometry() as FxMapGeometry).nativeGeometry
