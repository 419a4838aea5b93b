/*
 * Builds on the base app launch: only when the base launch succeeds, an AppScreen is pushed onto
 * the Navigator with a title and the app's priority and non-priority counts from State. When a
 * launch fails, nothing is pushed and the failure result is passed back unchanged.
 */
package com.welvavex.unity.ui.appchooser

import com.welvavex.unity.State
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AppScreen
import java.util.Locale

class FxAppChooserManager : AppChooserManager() {

    override fun launchApp(appId: Long, classificationId: Long?, userId: Long?): Boolean {
        val success = super.launchApp(appId, classificationId, userId)
        if (success) {
            val module = Module.get(appId)
            // An explicit classification id wins; without one, the app's default classification is
            // used.
            val classification =
                    if (classificationId != null) DomainItemClassification.get(classificationId)
                    else DomainItemClassification.getDefaultForApp(appId)
            val counts = State.getInstance().getAppCounts(appId)
            // Any non-null alias is used as the title, even a blank one; only a null alias falls
            // back to the module description, upper-cased in the default locale.
            val title = if (classification.classificationAliasName == null)
                module.description.uppercase(Locale.getDefault())
            else
                classification.classificationAliasName

            Navigator.push(AppScreen(title, counts.nonPriorityCount, counts.priorityCount))
        }
        return success
    }
}
