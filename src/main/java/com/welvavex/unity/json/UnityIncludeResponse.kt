/*
 * Models a JSON response whose data, links, linked and paging keys map through
 * kotlinx.serialization onto nullable fields that default to null, so missing keys decode as null.
 */
package com.welvavex.unity.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UnityIncludeResponse<T> {
    @SerialName("data")
    var data: ArrayList<T>? = null

    @SerialName("links")
    var links: List<UnityLink?>? = null

    @SerialName("linked")
    var linked: UnityLinkedData? = null

    @SerialName("paging")
    var paging: UnityPaging? = null

    /**
     * Each setter assigns its field and returns this same instance, so calls can be chained when
     * building a response.
     */
    fun setData(data: ArrayList<T>): UnityIncludeResponse<T> {
        this.data = data
        return this
    }

    fun setLinks(links: List<UnityLink?>?): UnityIncludeResponse<T> {
        this.links = links
        return this
    }

    fun setLinked(linked: UnityLinkedData?): UnityIncludeResponse<T> {
        this.linked = linked
        return this
    }

    fun setPaging(paging: UnityPaging?): UnityIncludeResponse<T> {
        this.paging = paging
        return this
    }
}
