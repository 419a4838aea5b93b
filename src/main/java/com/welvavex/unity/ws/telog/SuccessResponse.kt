/*
 * Carries the values of a success response: the site name, updated geometry, domain item
 * identifiers and update time.
 */
package com.welvavex.unity.ws.telog

import com.welvavex.unity.data.MapGeometry
import java.util.Date

class SuccessResponse {
   var siteName: String? = null
   var updatedRtuGeometry: MapGeometry? = null
   var rtuDomainItemId: String? = null
   var existingRTUDomainItemId: String? = null
   var updateTime: Date? = null

}
