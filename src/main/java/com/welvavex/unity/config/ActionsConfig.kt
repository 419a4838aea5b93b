/*
 * Supplies the menu action for triggering a sync and builds asset image paths for icons. The
 * getter runs again on each access: when State reports unsynced items it returns the pending item,
 * otherwise the normal one. The two items share a title and action and differ only in icon.
 */
package com.welvavex.unity.config

import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.util.FxUiUtils
import javafx.scene.image.Image

object ActionsConfig {

    val triggerSyncActionItem: ActionItem
        get() {
            return if (State.getInstance().anyUnsyncedItems()) {
                triggerSyncPendingItem
            } else {
                triggerSyncItem
            }
        }

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String =
        "Images/$xcassetName.xcassets/$this.imageset/${this}${nameSuffix}.png"

    fun imageUrl(name: String, xcassetName: String): String = name.imageUrl(xcassetName)

    private val triggerSyncItem = ActionItem(
        icon = Image("menu_sync_normal".imageUrl("Menu")),
        titleId = R.string.trigger_sync,
        action = { FxUiUtils.getInstance().triggerSync() }
    )

    private val triggerSyncPendingItem = ActionItem(
        icon = Image("menu_sync_pending".imageUrl("Menu")),
        titleId = R.string.trigger_sync,
        action = { FxUiUtils.getInstance().triggerSync() }
    )

}
