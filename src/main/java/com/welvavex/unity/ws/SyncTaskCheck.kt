/*
 * Contract for deciding whether a user, and optionally an app, may sync. Its mutable result
 * defaults to no sync, no sync required and no sub-tenant.
 */
package com.welvavex.unity.ws

interface SyncTaskCheck {

    fun canSync(
        userId: Long,
        appId: Long?
    ): SyncTaskCheckResult

    class SyncTaskCheckResult(
        var canSync: Boolean = false,
    var syncRequired: Boolean = false,
    var subTenant: Long? = null) {
        override fun toString(): String {
            return "SyncTaskCheckResult(canSync=$canSync, syncRequired=$syncRequired, subTenant=$subTenant)"
        }


    }
}
