/*
 * Holds one scanned device's name, address and two flags. Equality and hashing use only the
 * address, so two records with the same address but different names count as equal, for example in
 * contains or a HashSet.
 */
package com.welvavex.unity.location

class BluetoothDevice
{
    var name: String? = ""
    var address: String? = ""
    var userSelected: Boolean? = false
    var detectedInLastScan: Boolean? = false

    constructor()

    constructor(name: String, address: String, userSelected: Boolean = false, detectedInLastScan: Boolean = false)
    {
        this.name = name
        this.address = address
        this.userSelected = userSelected
        this.detectedInLastScan = detectedInLastScan
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other)
            return true

        if (javaClass != other?.javaClass)
            return false

        other as BluetoothDevice
        if (address != other.address)
            return false

        return true
    }

    override fun hashCode(): Int
    {
        // A null address hashes to 0, and equals treats two null addresses as equal.
        return address?.hashCode() ?: 0
    }
}
