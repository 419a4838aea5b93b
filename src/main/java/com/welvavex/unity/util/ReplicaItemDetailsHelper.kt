package com.welvavex.unity.util

import com.welvavex.unity.State
import com.welvavex.unity.data.Cache

import kotlin.jvm.JvmStatic

/**
 * Used to retrieve an object of table schema, service name and item id from a url path.
 */
class ReplicaItemDetailsHelper {

    companion object {

        /**
         * Caches the base url of the replica artifacts
         */
        private val replicaUrlCache = object : Cache<Long, String>() {
            // The key is ignored, so every key yields the same base url ending in artifacts/.
            override fun load(key: Long?): String {
                return "${State.getInstance().getArtifactsServerUrl(null)}artifacts/"
            }
        }

        private fun getDefaultBaseUrl(): String {
            return replicaUrlCache[-1L]
        }

        /**
         * Get the artifact, table and item id from a URL.
         *
         * @param url Incoming url to be broken down.
         *
         * An example is <artifacts server url>artifacts/BASE/a/1
         */
        @JvmStatic
        fun getReplicaItemDetailsFromUrl(url: String): ReplicaItemDetails? {
            val baseUrl = getDefaultBaseUrl()
            val noBaseUrl = url.removePrefix(baseUrl)
            val data = noBaseUrl.split("/")
            val artifactName = data[0]
            val table = data[1]
            // Four segments make a two-part id: BASE/a/x/1 gives id x/1. Fewer than three segments
            // throw on indexing, and segments beyond four are dropped.
            val id = if ( data.size == 4 ) { "${data[2]}/${data[3]}" } else {data[2]}
            return ReplicaItem.getReplicaTableDetails(baseUrl, artifactName, table)?.let { ReplicaItemDetails(it, id) }
        }
    }
}
