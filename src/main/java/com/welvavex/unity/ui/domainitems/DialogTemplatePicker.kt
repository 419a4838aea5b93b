/*
 * Shows Cityworks template choices in a given TemplatePickerDialog. It sorts a copy of the items,
 * then reloads the dialog on the foreground thread and shows it if needed.
 */
package com.welvavex.unity.ui.domainitems

import com.welvavex.common.FxPlatform
import com.welvavex.unity.cityworks.ui.AssetTemplatePage
import com.welvavex.unity.cityworks.ui.CityworksTemplatePicker
import com.welvavex.unity.ui.utils.TemplatePickerDialog
import com.welvavex.unity.util.PickListItem

class DialogTemplatePicker(private val templatePickerDialog: TemplatePickerDialog) : CityworksTemplatePicker() {

    override fun <T> showPickerDialog(items: List<PickListItem<T>>, page: AssetTemplatePage) {
        val items = items.toMutableList()
        // Header items go ahead of all others and keep their relative order, because sortWith is
        // stable. The rest sort by text, so B, header, A becomes header, A, B.
        items.sortWith(
            Comparator { o1, o2 ->
                when {
                    o1.isHeader -> if (o2.isHeader) 0 else -1
                    o2.isHeader -> 1
                    else -> o1.text.compareTo(o2.text)
                }
            }
        )

        FxPlatform.getInstance().foreground(true) {
            templatePickerDialog.reloadData(items, page)

            // An already open dialog just gets new contents, and show is not called again.
            if (!templatePickerDialog.isShowing) {
                templatePickerDialog.show()
            }
        }
    }
}
