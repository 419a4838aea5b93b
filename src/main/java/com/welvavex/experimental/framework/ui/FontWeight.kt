/*
 * Two weights of type, normal and bold, declared as enum constants.
 */
package com.welvavex.experimental.framework.ui

enum class FontWeight {
    normal,
    bold
}
