package com.welvavex.unity.location

import java.nio.ByteBuffer
import java.util.UUID

/**
 * An identifier of a location report or sensor, split into the four GUID parts: data1 (32 bits),
 * data2 and data3 (16 bits each) and data4 (the last 8 bytes).
 */
class GUID {
    val value: UUID = UUID.randomUUID()

    val data1: Long get() = value.mostSignificantBits ushr 32
    val data2: Int get() = ((value.mostSignificantBits ushr 16) and 0xFFFF).toInt()
    val data3: Int get() = (value.mostSignificantBits and 0xFFFF).toInt()
    val data4: ByteArray get() = ByteBuffer.allocate(8).putLong(value.leastSignificantBits).array()

    override fun toString() = value.toString()
}
