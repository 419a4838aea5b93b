/*
 * One list row: its key, optional artifact item and row kind.
 */
package com.welvavex.unity.ui.artifactdownload

import com.welvavex.unity.ui.ArtifactDataManager

class ArtifactCellItem(val key: String, val value: ArtifactDataManager.ArtifactDisplayListItem?, val type: ArtifactCellType)
