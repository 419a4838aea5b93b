package com.welvavex.unity.util

/**
 * used in PickList implementation.
 */
enum class ListContentType {
    /**
     * Reordering these constants changes each one's ordinal and how they compare.
     */
    TEXT,
    RADIO_GROUP,
    CHECKBOX
}
