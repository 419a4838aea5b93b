package com.welvavex.unity.location

import java.util.UUID

/**
 * An identifier of a location report or sensor.
 */
class GUID {
    val value: UUID = UUID.randomUUID()

    override fun toString() = value.toString()
}
