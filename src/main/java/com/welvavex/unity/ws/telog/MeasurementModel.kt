/*
 * Nullable fields for a measurement's id, site id, name and type id.
 */
package com.welvavex.unity.ws.telog

class MeasurementModel {
    var id: Int? = null
    var siteId: Long? = null
    var name: String? = null
    var typeId: Long? = null
}
