/*
 * Holds the settings for a list-picking dialog: the content type, the items, a title and three
 * button labels, with OK and Cancel string resources as the default positive and negative labels.
 */
package com.welvavex.unity

import com.welvavex.unity.util.ListContentType
import com.welvavex.unity.util.PickListItem
import com.welvavex.unity.util.getText

data class GenericListDialogData(
    val listContentType: ListContentType = ListContentType.TEXT,
    val pickListItems: List<PickListItem<Any>>,
    val dialogTitle: String = "",
    val positiveButtonText: String = getText(R.string.ok),
    val negativeButtonText: String = getText(R.string.cancel),
    val neutralButtonText: String = ""
)
