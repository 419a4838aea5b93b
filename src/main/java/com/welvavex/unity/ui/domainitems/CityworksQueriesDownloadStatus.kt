/*
 * Enumerates four download states: Download, Downloading, Downloaded, plus None.
 */
package com.welvavex.unity.ui.domainitems

enum class CityworksQueriesDownloadStatus {
    Download,
    Downloading,
    Downloaded,
    None
}
