/*
 * Collects ten modem readings into one holder, each a ModemStatusItem pairing text with an error
 * flag.
 */
package com.welvavex.unity.telog

/**
 * Fields are var and default to empty non-error items, so any one can be replaced on its own.
 */
data class ModemStatus(
    var power: ModemStatusItem = ModemStatusItem(),
    var registration: ModemStatusItem = ModemStatusItem(),
    var esn: ModemStatusItem = ModemStatusItem(),
    var sim: ModemStatusItem = ModemStatusItem(),
    var apn: ModemStatusItem = ModemStatusItem(),
    var signal: ModemStatusItem = ModemStatusItem(),
    var phoneNumber: ModemStatusItem = ModemStatusItem(),
    var ipAddress: ModemStatusItem = ModemStatusItem(),
    var carrier: ModemStatusItem = ModemStatusItem(),
    var status: ModemStatusItem = ModemStatusItem()
)
