/*
 * Restores artifact notifications through BaseUiUtils when invoked.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.BaseUiUtils

internal object RestoreNotificationsAction : () -> Unit {
    override fun invoke() {
        BaseUiUtils.restoreArtifactNotifications()
    }
}
