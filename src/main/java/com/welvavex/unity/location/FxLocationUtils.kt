/*
 * Provides static helpers for two location tasks. One computes the compass bearing between two
 * points. The other projects a feature's geometry to WGS84 and opens driving directions to it
 * through the desktop's handler for bingmaps URIs.
 */
package com.welvavex.unity.location

import com.esri.core.geometry.SpatialReference
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.map.BaseMapUtils
import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class FxLocationUtils : BaseLocationUtils() {

    companion object {

        /**
         * Returns the initial great-circle bearing in degrees, clockwise from north, in [0, 360).
         * From (0,0) to (0,1), x is 0 and y is positive, so atan2 gives 90. The reverse gives -90,
         * which is shifted to 270. Identical points give 0.
         */
        @JvmStatic
        fun calculateBearing(fromLoc: Location, toLoc: Location): Double {
            val lat1 = degreesToRadians(fromLoc.latitude)
            val lng1 = degreesToRadians(fromLoc.longitude)
            val lat2 = degreesToRadians(toLoc.latitude)
            val lng2 = degreesToRadians(toLoc.longitude)

            val deltaLng = lng2 - lng1
            val y = sin(deltaLng) * cos(lat2)
            val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(deltaLng)
            val bearing = atan2(y, x)

            val angle = radiansToDegrees(bearing)

            if (angle >= 0) {
                return angle
            }

            return angle + 360
        }

        private fun degreesToRadians(angle: Double): Double {
            return angle * PI / 180
        }

        private fun radiansToDegrees(bearing: Double): Double {
            return bearing * 180 / PI
        }

        //region Location launch

        private fun launchDrivingDirections(displayText: String, geometry: MapGeometry) {
            var geometry = geometry

            // Project the geometry to WGS84...
            val spatialRefFactory = BaseMapUtils.getInstance<Any, Any, Any>()
            // 4326 is WGS84, and the centre's y and x are then read as latitude and longitude. The
            // projection runs outside the try, so its errors reach the caller.
            geometry = spatialRefFactory.project(geometry, SpatialReference.create(4326))

            val lat = geometry.getCentre().y
            val lon = geometry.getCentre().x

            try {
                // Form-encoding turns spaces into + and escapes reserved characters, so the name
                // cannot break the query string.
                val encodedName = URLEncoder.encode(displayText, "UTF-8")

                val uri = URI("bingmaps:?rtp=~pos." + lat + "_" + lon + "_" + encodedName +
                        "&mode=d&trfc=1");

                val desktop = Desktop.getDesktop()
                desktop.browse(uri)
            } catch (ex: Exception) {
                LogUtils.e("FxLocationUtils.launchDrivingDirections() failed!", ex)
            }

        }

        /**
         * A null feature does nothing, and nothing is logged.
         */
        fun launchDrivingDirections(featureDetail: FeatureDetail?) {
            if (featureDetail != null) {
                val displayText = featureDetail.getDisplayText()
                val geometry = featureDetail.getGeometry()

                launchDrivingDirections(displayText, geometry)
            }
        }

        //endregion
    }
}
