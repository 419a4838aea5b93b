/*
 * Shows each ISubscription in a list as a vertical stack of paired labels (type, start date, end
 * date, option code) inside a BorderPane, rebuilt on every updateItem call. Key labels take their
 * text from string resource ids and are bold. Value labels take their text from the subscription's
 * fields and use normal weight. Both kinds read their colour from the current theme's subhead
 * style.
 */
package com.welvavex.unity.ui.receiver

import com.jfoenix.controls.JFXListCell
import com.welvavex.common.util.BaseDateUtils
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import welvavex.jssi.interfaces.subscriptions.ISubscription

class SubscriptionCell : JFXListCell<ISubscription>() {

    override fun updateItem(subscription: ISubscription?, empty: Boolean) {
        super.updateItem(subscription, empty)

        // Cells are reused as the list scrolls, so an empty cell must drop its graphic or it would
        // keep showing an earlier subscription.
        if (empty) {
            graphic = null;
            return;
        }

        // Clears the cell's own text so only the built graphic is shown.
        text = "";

        // A new pane and box are built on each update, so nothing from the previous item carries
        // over.
        val pane = BorderPane()
        val box = VBox()

        // Children alternate key then value. Missing dates become an empty string, and a null or
        // blank option shows the no-option-codes text instead.
        box.children.addAll(
                makeKeyLabel(R.string.rtx_subscription_type),
                makeValueLabel(subscription?.subscriptionType.toString()),
                makeKeyLabel(R.string.rtx_subscription_start_date),
                makeValueLabel(BaseDateUtils.getInstance().formatDateAndTime(subscription?.start) ?: ""),
                makeKeyLabel(R.string.rtx_subscription_end_date),
                makeValueLabel(BaseDateUtils.getInstance().formatDateAndTime(subscription?.end) ?: ""),
                makeKeyLabel(R.string.rtx_subscription_option_code),
                makeValueLabel(
                        if (subscription?.option.isNullOrBlank())
                            getText(R.string.rtx_subscription_no_option_codes)
                        else
                            subscription?.option ?: ""
                )
        )

        pane.left = box
        graphic = pane
    }

    private fun makeKeyLabel(stringId: Int): Label {
        val label = Label()
        label.setTextId(stringId)
        val textTheme = Theme.of(BuildContext()).textTheme
        // The !! throws if the theme has no text theme.
        label.setTextColor(textTheme!!.subhead.color)
        label.alignment = Alignment.centerLeft
        // An unbounded max width lets the label fill the VBox row, so the centre-left alignment
        // applies across the full width.
        label.maxWidth = Double.MAX_VALUE
        label.font = Font.font("Helvetica", FontWeight.BOLD, 14.0)

        VBox.setMargin(label, EdgeInsets.fromSTEB(8.0, 8.0, 8.0, 2.0))

        return label;
    }

    private fun makeValueLabel(value: String = ""): Label {
        val label = Label()
        label.text = value
        val textTheme = Theme.of(BuildContext()).textTheme
        label.setTextColor(textTheme!!.subhead.color)
        label.alignment = Alignment.centerLeft
        label.maxWidth = Double.MAX_VALUE
        label.font = Font.font("Helvetica", FontWeight.NORMAL, 14.0)

        VBox.setMargin(label, EdgeInsets.fromSTEB(8.0, 2.0, 8.0, 4.0))

        return label;
    }
}
