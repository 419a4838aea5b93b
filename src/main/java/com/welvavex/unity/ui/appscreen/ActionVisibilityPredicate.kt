/*
 * Checks an action against its configured form definitions and group memberships, returning true
 * as soon as any one of five conditions on the action or those lookups holds.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.ActionData
import com.welvavex.unity.db.config.ActionGroupData

internal object ActionVisibilityPredicate : (ActionData) -> Boolean {
    override fun invoke(action: ActionData): Boolean {
        val formDefinitions = ConfigData.actionFormDefinitions[action.id]
        val actionGroups = ConfigData.actionGroups[action.id]
        val groupIds = HashSet<Long>()
        // There must be an actionGroups entry for the action id, or this throws.
        for (actionGroup: ActionGroupData in actionGroups!!) {
            groupIds.add(actionGroup.groupId)
        }

        return TextUtils.isEmpty(action.description)
            || action.toStatusId == -1L
            || action.scriptChain != null
            || formDefinitions.size > 0
            || !groupIds.contains(2L)
    }
}
