/*
 * Kinds of BasemapOption: a style-based Factory choice, an online URL, or offline.
 */
package com.welvavex.unity.ui.basemaps

enum class BasemapOptionType {
    Factory, Online, Offline
}
