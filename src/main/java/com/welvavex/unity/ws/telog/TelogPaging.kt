package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

/**
 * The class containing the paging results from the calls made to the telog recorder web service
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class TelogPaging : Serializable {

    /**
     * All counts stay null when the response omits them.
     */
    var totalCount: Int? = null

    var pageCount: Int? = null

    var pageSize: Int? = null

}
