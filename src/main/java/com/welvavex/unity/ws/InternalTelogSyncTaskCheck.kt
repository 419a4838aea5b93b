/*
 * Decides whether sync may run and which sub-tenant it targets, based on the user's modules that
 * have isRmEnabled. Sync is allowed when at least one such module exists. When the global
 * parameter SUB_TENANT_CAPABILITY_ENABLED is "true", the sub-tenant is the requested app's if it
 * is RM-enabled; otherwise it is the last synced one if a module still has it. Failing that, with
 * no app requested, it is the login preference value if a module has it, and last comes the RMO
 * module's or the first other RM module's. The three data lookups are open protected and can be
 * overridden.
 */
package com.welvavex.unity.ws

import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.ws.SyncTaskCheck.SyncTaskCheckResult
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.GlobalParameterData
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.model.config.UnityConfigSync

open class InternalTelogSyncTaskCheck : SyncTaskCheck {

    override fun canSync(userId: Long, appId: Long?): SyncTaskCheckResult {
        val subTenantGP: GlobalParameterData? = getGlobalParameter(userId, "SUB_TENANT_CAPABILITY_ENABLED")
        val modules = getApps(userId)

        var coreRmoApp: Module? = null
        var lastSyncSubTenant = queryLastSyncedSubTenant()
        // The last synced sub-tenant counts only while some module still carries it; otherwise
        // restricted is null.
        val canStillAccessLastSubtenant = null != lastSyncSubTenant && modules.values.any { it.subTenant == lastSyncSubTenant }
        val restricted = if (canStillAccessLastSubtenant) lastSyncSubTenant else null

        val nonCoreRmApps: MutableList<Module> = ArrayList<Module>()
        for (app in modules.values) {
            // Modules are split by short code "RMO"; if several RMO modules exist, the last one
            // iterated wins.
            if (app.isRmEnabled == true && app.getShortCode() == "RMO") {
                coreRmoApp = app
            }
            if (app.isRmEnabled == true && app.getShortCode() != "RMO") {
                nonCoreRmApps.add(app)
            }
        }
        val rmCount = (if (null == coreRmoApp) 0 else 1) + nonCoreRmApps.size
        // For example, one RMO module plus two other RM modules gives rmCount 3 and canSync true.
        val result = SyncTaskCheckResult(rmCount > 0)
        if (result.canSync) {
            if (subTenantGP?.`val`?.lowercase() == "true") {
                result.subTenant = restricted
                if (null != appId) {
                    val app = modules[appId]
                    if (app != null && app.isRmEnabled == true) {
                        LogUtils.i("SUBTENANT canSync: lastSyncSubTenant " + result.subTenant + " app.subTenant " + app.getSubTenant())
                        // For example, a last synced sub-tenant of 7 and an app sub-tenant of 9
                        // set syncRequired to true and the target to 9.
                        result.syncRequired = app.getSubTenant() != result.subTenant
                        result.subTenant = (app.getSubTenant())
                    }
                } else if (null == result.subTenant) {
                    // -1 means no login sub-tenant preference is stored.
                    var lastSubTenant = PrefUtils.getInstance().getLongPref(State.Prefs.pk_login_subtenant.name, -1)
                    if (-1L != lastSubTenant) {
                        if (modules.values.any { it.subTenant == lastSubTenant }) {
                            result.subTenant = lastSubTenant
                        }
                    }
                }

                if (null == result.subTenant) {
                    // Only reached when rmCount is above zero, so when coreRmoApp is null,
                    // nonCoreRmApps holds at least one module.
                    result.subTenant = coreRmoApp?.subTenant ?: nonCoreRmApps[0].subTenant
                }
            }
        }
        return result
    }

    open protected fun getGlobalParameter(userId: Long, name:String): GlobalParameterData? {
        return ConfigData.getGlobalParameter(false, userId, "SUB_TENANT_CAPABILITY_ENABLED")
    }

    open protected fun getApps(userId:Long):Map<Long,Module> {
        return ConfigData.userModules.get(userId)
    }

    open protected fun queryLastSyncedSubTenant(): Long? {
        val unityConfigSync: UnityConfigSync? =  ConfigData.queryLastConfigSync()
        return unityConfigSync?.subTenant
    }
}
