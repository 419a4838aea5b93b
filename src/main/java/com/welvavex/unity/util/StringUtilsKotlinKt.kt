package com.welvavex.unity.util

import com.welvavex.common.Platform

import java.util.regex.Pattern

// Resolves a string resource id to its text; the setter does nothing
var Int.text: String
    get() = Platform.getInstance().getString(this)
    set(_) {}

fun Int.text(vararg args: Any): String = Platform.getInstance().getString(this, *args)

// Function forms of these properties, as the callers name them: getText(id), id.getText(),
// text(id, args...), s.getRemoveNonASCIICharacters(). They take other JVM names than the getters.
@JvmName("getTextOf")
fun getText(id: Int): String = id.text

@JvmName("getTextOfId")
fun Int.getText(): String = text

@JvmName("textOf")
fun text(id: Int, vararg args: Any): String = id.text(*args)

/**
 * Strips every non-ASCII character, so "café" becomes "caf"; the setter does nothing.
 */
var String.removeNonASCIICharacters: String
    get() = Pattern.compile("""\P{ASCII}""").matcher(this).replaceAll("")
    set(_) {}

@JvmName("getRemoveNonASCIICharactersOf")
fun String.getRemoveNonASCIICharacters(): String = removeNonASCIICharacters
