/*
 * Two comment states; CommentsSync compares ADDED by its name string to pick comments to send.
 */
package com.welvavex.unity.cityworks.workorders

enum class CommentsStatus {
    ADDED,
    SYNCED
}
