/*
 * Builds the attachments section of a feature form as a JavaFX BorderPane, with a header label
 * that shows the attachment count, an optional add button, and a list of the feature's
 * attachments. The read-only and editable entry points both call createView, which passes an
 * editable flag to the add-button check and to every list cell. Each createView call replaces
 * root, countLabel and attachmentListView, so these fields describe only the most recently built
 * view. The add button's handler gets that call's own list, so older views keep adding to their
 * own list.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.jfoenix.controls.JFXListView
import com.welvavex.common.Platform
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.PhotoAttachmentInfo
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.model.common.DomainItemClassification
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.util.Callback

class FxTypeViewAttachments : FxTypeView<TypePhotos>(TypePhotos()) {

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String {
        return "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"
    }

    /**
     * Set in createView before either view is returned; it holds the list of the latest view.
     */
    private lateinit var attachmentListView : JFXListView<PhotoAttachmentInfo>

    /**
     * The read-only form is createView with editable false, which also turns off the editable
     * start of the add-button check.
     */
    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail : FeatureDetail?) : Node{
        return createView(customFieldData, featureDetail, false)
    }

    /**
     * geometryType and create are ignored; only the editable flag differs from the read-only path.
     */
    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create : Boolean) : Node {
        return createView(customFieldData, featureDetail, true)
    }

    /**
     * Reassigned to the header label by every createView call.
     */
    private var countLabel: Label? = null

    /**
     * Reassigned by every createView call and returned by it as a BorderPane.
     */
    private var root: Node? = null

    /**
     * featureDetail must not be null, because the header and list dereference it with !!;
     * customFieldData may be null until the add button is pressed, when its handler dereferences
     * it.
     */
    private fun createView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?, editable : Boolean): BorderPane {
        root = BorderPane()
        val listView = JFXListView<PhotoAttachmentInfo>()
        // The header's right side and the add button are built only when this is true.
        val showAddBtn = canAddAttachments(featureDetail, attachmentsEditable = editable)
        val attachmentHeaderView = BorderPane()
        attachmentHeaderView.left = Label().also {
            countLabel = it
            // The count comes from the attachments_title string resource, filled with the size of
            // the attribute-null filtered list, the same list the height and items use below.
            it.text = Platform.getInstance().getString(R.string.attachments_title, featureDetail!!.getAttachmentsFilteredByAttribute(null).size)
            it.setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
            it.alignment = Alignment.centerLeft
            it.maxWidth = Double.MAX_VALUE
            it.prefHeight = 50.0
            it.styleClass.add("title")
        }

        if (showAddBtn){
            attachmentHeaderView.right = HBox().also { hbox ->
                val btnWidth = 50.0
                with(hbox.children) {
                    addAll(
                            RaisedButton().also { btn ->
                                btn.minWidth = btnWidth
                                btn.prefWidth = btnWidth
                                btn.maxWidth = btnWidth
                                btn.graphic = ImageView(Image("add_related_domain_items".imageUrl("General"))).also {
                                    it.fitWidth = 24.0
                                    it.fitHeight = 24.0
                                    it.opacity = 30.0
                                }
                                btn.contentDisplay = ContentDisplay.TOP
                                btn.styleClass.add("asset-header-button")

                                // Margin order is start, top, end, bottom, giving 8 on top and 4
                                // on the other sides.
                                BorderPane.setMargin(btn, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))

                                // The handler targets the list created by this createView call.
                                btn.onAction = EventHandler {  FxAttachmentsUtils(btn,featureDetail!!, customFieldData!!, listView, true).showAddAttachmentsActions()}
                            })
                }
            }
        }

        // root was just set to a BorderPane at the top of this method, so the cast holds.
        with(root!! as BorderPane){
            top = attachmentHeaderView

            center = listView.also {
                attachmentListView = it
                // Height is one item height per entry in the filtered attachment list, plus 10,
                // so 3 attachments give three item heights plus 10.
                attachmentListView.prefHeight = (featureDetail!!.getAttachmentsFilteredByAttribute(null).size * AttachmentItemCell.ITEM_HEIGHT) + 10.0
                // Every cell gets the same field data, feature and editable flag, so cells follow
                // the mode of the view that made them.
                attachmentListView.cellFactory = Callback<ListView<PhotoAttachmentInfo>, ListCell<PhotoAttachmentInfo>>{
                    AttachmentItemCell(customFieldData, featureDetail, editable = editable)
                }
                attachmentListView.style = "-fx-background-insets: 0; -fx-padding: 5px 20px;"
                // Replaces the list's default selection model with NoSelectionModel.
                attachmentListView.selectionModel = NoSelectionModel()
                // Fills the list from the same filtered call as the count and height, so all three
                // agree only while that call returns the same attachments.
                attachmentListView.items.setAll(featureDetail.getAttachmentsFilteredByAttribute(null))
                attachmentListView.padding = EdgeInsets.all(0.0)
                attachmentListView.verticalGap = 16.0
            }
        }
        return root as BorderPane
    }

    // Telog site manager also can add attachments
    private fun canAddAttachments(featureDetail: FeatureDetail?, attachmentsEditable: Boolean): Boolean {
        // Starts from the editable flag; a missing id, domain item or classification leaves the
        // result as that flag.
        var result = attachmentsEditable
        val fid = featureDetail?.id
        if (fid != null) {
            val domainItem = DomainItem.findById(fid)
            if (domainItem != null) {
                val workOrderType = ConfigData.getWorkOrderType(domainItem.workOrderTypeId)
                // A classification id with no match gives null, which keeps the editable flag.
                val classification = DomainItemClassification.get(workOrderType.domainItemClassificationId)
                if (classification != null && classification.isTelogSiteClassification) {
                    // The role check runs only for a classification with
                    // isTelogSiteClassification; passing it can only raise the result to true and
                    // never lowers it.
                    if (ConfigData.checkTelogSiteManagerRole(State.getInstance().currentUserId)) {
                        result = true
                    }
                }
            }
        }
        return result
    }
}
