/*
 * Holds a Bluetooth device's name and address plus two selection and scan flags. Identity is the
 * address alone, so equals and hashCode agree and a set or map keeps one entry per address.
 */
package com.welvavex.unity.receiver

class BluetoothDevice {
    var name: String? = ""
    var address: String? = ""
    var userSelected: Boolean? = false
    var detectedInLastScan: Boolean? = false

    constructor()

    constructor(name: String, address: String, userSelected: Boolean = false, detectedInLastScan: Boolean = false) {
        this.name = name
        this.address = address
        this.userSelected = userSelected
        this.detectedInLastScan = detectedInLastScan
    }

    /**
     * Name and flags are ignored. Devices named "A" and "B" with the same address are equal, and
     * two devices with null addresses are also equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BluetoothDevice
        if (address != other.address) return false

        return true
    }

    override fun hashCode(): Int {
        return address?.hashCode() ?: 0
    }
}
