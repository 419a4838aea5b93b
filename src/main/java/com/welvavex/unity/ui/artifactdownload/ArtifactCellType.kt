/*
 * Kinds of row the artifact list can show, chosen per cell.
 */
package com.welvavex.unity.ui.artifactdownload

enum class ArtifactCellType {
    SECTION_HEADER,
    ARTIFACT_CELL,
    FOOTER
}
