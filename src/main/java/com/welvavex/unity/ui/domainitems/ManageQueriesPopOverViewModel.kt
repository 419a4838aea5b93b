/*
 * Holds a query's id, title, selection flag, download status and count as one mutable,
 * serializable record.
 */
package com.welvavex.unity.ui.domainitems

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs the download status type to be serializable as well.
 */
@Serializable
data class ManageQueriesPopOverViewModel(
    var queryId: Int,
    var title: String,
    var isSelected: Boolean,
    var downloadStatus: CityworksQueriesDownloadStatus,
    var count: Int
)
