/*
 * Holds one channel's settings as a Serializable bean read from JSON by Jackson, with unknown
 * properties skipped and each field tagged with Column.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.common.annotations.Column
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
class TelogChannel : Serializable {

    /**
     * Only field tagged id = true.
     */
    @Column(id = true)
    var id: Int? = null

    @Column
    var recId: String? = null

    /**
     * Stays null when absent, never defaulting to false.
     */
    @Column
    var enabled: Boolean? = null

    @Column
    var type: Int? = null

    @Column
    var range: Int? = null

    @Column
    var typeAndRangeConfigurable: Boolean? = null

    @Column
    var category: Int? = null

    @Column
    var name: String? = null

    @Column
    var description: String? = null

    @Column
    var typeChangeAllowed: Boolean? = null

    @Column
    var rangeChangeAllowed: Boolean? = null
}
