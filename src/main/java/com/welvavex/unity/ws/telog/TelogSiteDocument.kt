/*
 * Plain mutable holder for one site document's identifiers, name, content type, size, times,
 * folder and owner; every field starts null.
 */
package com.welvavex.unity.ws.telog

import java.util.Date

class TelogSiteDocument {
    var documentId: Int? = null
    var siteId: Int? = null
    var name: String? = null
    var contentType: String? = null
    var size: Double? = null
    var createdTime: Date? = null
    var modifiedTime: Date? = null
    var folderId: Int? = null
    var ownerName: String? = null
    var description: String? = null
    var globalId: String? = null
}
