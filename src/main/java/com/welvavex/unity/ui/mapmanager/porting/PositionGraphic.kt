/*
 * Wraps a map Graphic drawn as a 20-pixel blue-accent circle with a 2-pixel solid blue outline.
 * Setting position moves the graphic to that position's geometry.
 */
package com.welvavex.unity.ui.mapmanager.porting

import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.util.arcgis.FxPositionMetaData

class PositionGraphic  {

    var graphic: Graphic

    /**
     * Assigning null clears the graphic's geometry while the symbol stays attached.
     */
    var position: FxPositionMetaData? = null
        set(value) {
            field = value
            graphic.geometry = value?.geometry()
        }

    init {
        graphic = Graphic()
        val style = SimpleMarkerSymbol().apply {
            style = SimpleMarkerSymbol.Style.CIRCLE
            color = Colors.blueAccent.fx
            size = 20f
        }
        val outline = SimpleLineSymbol().apply {
            this.style = SimpleLineSymbol.Style.SOLID
            color = Colors.blue.fx
            width = 2f
        }
        style.outline = outline
        graphic.symbol = style
    }

}
