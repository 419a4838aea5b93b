/*
 * Data class holding one call's site, record id, message, status code and optional update time.
 */
package com.welvavex.unity.ws.telog

data class CallStatus(var siteId: Int, var recId: String, var message: String, var status: Int, var updateTime: String?)
