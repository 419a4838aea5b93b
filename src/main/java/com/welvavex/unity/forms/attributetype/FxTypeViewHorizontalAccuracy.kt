/*
 * Shows a horizontal accuracy field as two stacked labels in both the editable and read-only
 * views. The first label is a title built from the attribute's alias and column name, and the
 * second holds the raw value. Neither view offers an input control, and the two differ only in the
 * mode tag appended to the value text.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.VBox

/**
 * Only view construction is overridden here; value handling is inherited from FxTypeViewDouble.
 */
class FxTypeViewHorizontalAccuracy: FxTypeViewDouble(){

  override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean): Node {
    return VBox().apply {
      // Each of the three strings falls back to its own placeholder. With null customFieldData,
      // the title reads "NO TITLE (NO KEY)" and the value line starts with "NO VALUE".
      val field = customFieldData?.attributeDefinition?.aliasName ?: "NO TITLE"
      val key = customFieldData?.attributeDefinition?.columnName ?: "NO KEY"
      val value = customFieldData?.value ?: "NO VALUE"
      children.addAll(
        Label().apply {
          text = "$field ($key)"
          // The non-null assertion throws if the current theme has no text theme, so view creation
          // fails instead of using a default colour.
          setTextColor(this, Theme.of(BuildContext()).textTheme!!.subhead.color)
          alignment = Alignment.centerLeft
          maxWidth = Double.MAX_VALUE
          styleClass.add("title")
        },
        Label().apply {
          // The value goes through string interpolation, so a stored Double of 2.5 shows as "2.5
          // (Edit - FxTypeViewHorizontalAccuracy)".
          text = "$value (Edit - FxTypeViewHorizontalAccuracy)"
          setTextColor(this, Theme.of(BuildContext()).textTheme!!.subhead.color)
          alignment = Alignment.centerLeft
          maxWidth = Double.MAX_VALUE
          styleClass.add("title")
        }
      )
    }
  }

  /**
   * Builds the same layout as the editable view, with the same placeholders and theme assertion;
   * only the mode tag differs.
   */
  override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
    return VBox().apply {
      val field = customFieldData?.attributeDefinition?.aliasName ?: "NO TITLE"
      val key = customFieldData?.attributeDefinition?.columnName ?: "NO KEY"
      val value = customFieldData?.value ?: "NO VALUE"
      children.addAll(
        Label().apply {
          text = "$field ($key)"
          setTextColor(this, Theme.of(BuildContext()).textTheme!!.subhead.color)
          alignment = Alignment.centerLeft
          maxWidth = Double.MAX_VALUE
          styleClass.add("title")
        },
        Label().apply {
          text = "$value (Readonly - FxTypeViewHorizontalAccuracy)"
          setTextColor(this, Theme.of(BuildContext()).textTheme!!.subhead.color)
          alignment = Alignment.centerLeft
          maxWidth = Double.MAX_VALUE
          styleClass.add("title")
        }
      )
    }
  }
}
