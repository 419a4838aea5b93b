/*
 * Allows sync unless the current token object marks the sub-tenant as restricted, and a missing
 * token counts as unrestricted. isSubTenantRestricted is open and can be overridden.
 */
package com.welvavex.unity.ws

import com.welvavex.unity.ws.SyncTaskCheck.SyncTaskCheckResult

open class InternalSubTenantSyncTaskCheck : SyncTaskCheck {
    override fun canSync(userId: Long, appId: Long?): SyncTaskCheckResult {
        val isRestricted = isSubTenantRestricted()
        return SyncTaskCheckResult(!isRestricted, false, null)
    }

    open fun isSubTenantRestricted(): Boolean {
        val tokenObj = TokenManager.getInstance().getTokenObject()
        return tokenObj?.isSubTenantRestricted ?: false
    }
}
