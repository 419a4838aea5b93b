/*
 * List adapter for map domain items, built with a null first argument and the given list id; its
 * change notification only logs a warning and never refreshes.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.ui.BaseDomainItemListAdapter

class BaseMapDomainItemListAdapter(listId: Long?) :
    BaseDomainItemListAdapter<DomainItemListItem>(null, listId) {
    override fun notifyDataSetChanged() {
        LogUtils.w("BaseMapScreen.baseDomainItemListAdapter.notifyDataSetChanged: didn't expect this to be called!!!")
    }
}
