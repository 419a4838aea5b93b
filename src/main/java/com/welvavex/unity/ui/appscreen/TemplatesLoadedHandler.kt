package com.welvavex.unity.ui.appscreen

import com.welvavex.common.FxPlatform
import com.welvavex.unity.cityworks.ui.AssetTemplatePage
import com.welvavex.unity.ui.utils.TemplatePickerDialog
import com.welvavex.unity.util.PickListItem

/**
 * Reloads the [TemplatePickerDialog] with the loaded template list and shows it
 */
internal object TemplatesLoadedHandler: (List<PickListItem<*>>?) -> Unit {
    /**
     * The cast assumes every item holds a Long value; generic types are not checked at runtime, so
     * a mismatch fails only later.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(list: List<PickListItem<*>>?) {
        //Refresh UI on foreground thread
        (FxPlatform.getInstance() as FxPlatform).foreground(true) {
            val dialog = TemplatePickerDialog.instance
            dialog.reloadData((list ?: mutableListOf<PickListItem<Long>>()) as MutableList<PickListItem<Long>>, AssetTemplatePage.FILTERED_TEMPLATE)
            // An already open dialog only gets its data refreshed.
            if(!dialog.isShowing) dialog.show()
        }
    }
}
