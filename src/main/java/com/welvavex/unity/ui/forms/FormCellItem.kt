/*
 * Adapts one attribute column of a BaseAttributesManager to a list row, looking its
 * CustomFieldData up by column name on every access so it reflects the manager's current
 * attributes.
 */
package com.welvavex.unity.ui.forms

import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.forms.BaseAttributesManager
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.attributetype.BaseAbstractType
import com.welvavex.unity.forms.attributetype.BaseTypeView
import com.welvavex.unity.forms.attributetype.FxTypeView
import java.io.Serializable
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleLongProperty
import javafx.beans.property.SimpleObjectProperty

class FormCellItem(val type: FxTypeView<out BaseAbstractType>, val columnName: String, val manager: BaseAttributesManager<*>) {
    /**
     * Modification time of the data last shown by a FormCell; starts at 0 and is compared with the
     * data's own timestamp to detect changes.
     */
    var lastModifiedNanos = 0L
    val visibleProperty = SimpleBooleanProperty()
    val valueProperty = SimpleObjectProperty<Serializable?>()
    val lastModifiedNanosProperty = SimpleLongProperty()
    var relatedScreen: Screen? = null

    init {
        update()
    }

    /**
     * Copies visibility, value and timestamp into the observable properties; does nothing while
     * the column has no data.
     */
    fun update() {
        customFieldData?.let {
            visibleProperty.set(it.isVisible)
            valueProperty.set(it.value)
            lastModifiedNanosProperty.set(it.lastModifiedNanos)
        }
    }

    val customFieldData: CustomFieldData?
        get() = manager.attributes?.get(columnName)

    val readonly: Boolean
        get() = !BaseTypeView.isEditable(manager.isCreate, manager.isReadOnly, customFieldData?.attributeDefinition)

    /**
     * Columns without data count as visible.
     */
    val isVisible: Boolean
        get() = customFieldData?.isVisible ?: true

    override fun toString(): String {
        return "FormCellItem(columnName='$columnName')"
    }

}
