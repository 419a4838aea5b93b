/*
 * Enumerates link kinds; Null is an ordinary constant, not a null reference.
 */
package com.welvavex.unity.cityworks.common

enum class UnityActivityLinkType {
    Null,

    Parent,

    Related,

    Child,
}
