/*
 * Data class of two dormant-mode flags, both true unless given otherwise.
 */
package com.welvavex.unity.ws.telog

data class DormantMode(var isDormant: Boolean = true, var enableDormantMode : Boolean = true)
