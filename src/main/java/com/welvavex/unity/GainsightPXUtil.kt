/*
 * Derives Gainsight PX identity values from the stored login tenant preference and the current
 * user's UserData record.
 */
package com.welvavex.unity

import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.db.config.UserData

object GainsightPXUtil {

    // Get user Id
    fun getUserId(): String {
        // Tenant "acme" and current user 42 give "acme_42".
        return PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_tenant.name,"") + "_" + State.getInstance().currentUserId
    }

    // get Organization name (tenant)
    fun getOrgName(): String? {
        return PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_tenant.name,"")
    }

    // get User display name
    fun getUserDisplayName(): String? {
        // The findById result is dereferenced directly, with no null check.
        return UserData.findById(State.getInstance().currentUserId).displayName
    }

    // get username
    fun getUserName(): String? {
        return UserData.findById(State.getInstance().currentUserId).localFullUsername
    }
}
