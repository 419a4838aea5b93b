/*
 * Callback contract, where one call signals a tamper start and the other delivers status messages.
 */
package com.welvavex.unity.ws.telog

interface TamperStatus {
    fun onTamperStarted()
    fun updateTamperStatus(message: String)
}
