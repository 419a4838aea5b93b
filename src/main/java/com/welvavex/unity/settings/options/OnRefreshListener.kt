package com.welvavex.unity.settings.options

import com.welvavex.unity.settings.SettingsSubItem

/**
 * A refresh listener of a settings item, by the name the settings options use for it.
 */
interface OnRefreshListener : SettingsSubItem.OnItemRefreshListener {
    fun onRefresh(item: SettingsSubItem)

    override fun refresh(item: SettingsSubItem) = onRefresh(item)
}
