package com.welvavex.unity.json.work.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A Telog site group. The id is what a site's group field lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class TelogGroup {
    var id: Long? = null
    var name: String? = null

    class TelogGroupList : ArrayList<TelogGroup>()
}
