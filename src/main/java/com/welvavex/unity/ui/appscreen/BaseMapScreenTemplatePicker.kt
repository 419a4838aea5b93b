/*
 * Shows the template picker dialog for a list of pick items after sorting them with headers first
 * and all other items by text. The dialog is reloaded, and shown if needed, inside a block passed
 * to the platform's foreground call.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.common.FxPlatform
import com.welvavex.unity.cityworks.ui.AssetTemplatePage
import com.welvavex.unity.cityworks.ui.CityworksTemplatePicker
import com.welvavex.unity.ui.utils.TemplatePickerDialog
import com.welvavex.unity.util.PickListItem

class BaseMapScreenTemplatePicker(private val templatePickerDialog: TemplatePickerDialog) : CityworksTemplatePicker() {

    override fun <T> showPickerDialog(items: List<PickListItem<T>>, page: AssetTemplatePage) {
        // Sorts a copy of the caller's list before the dialog reads it.
        val items = items.toMutableList()
        // sortWith is stable, so headers, which compare as equal, keep their incoming order.
        items.sortWith(Comparator{a, b -> PickListItemOrder(a,b)})

        FxPlatform.getInstance().foreground(true) {
            templatePickerDialog.reloadData(items, page)
            // Showing only when hidden means a second call just reloads the open dialog.
            if (!templatePickerDialog.isShowing) {
                templatePickerDialog.show()
            }
        }
    }
}
