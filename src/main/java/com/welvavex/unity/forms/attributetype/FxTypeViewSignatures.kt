/*
 * Builds the JavaFX form cell that shows a feature's signature attachments, in a read-only or an
 * editable variant. Both view factories go to makeSignatureCell, which lays out a BorderPane with
 * a title bar on top and a FlowPane of signature thumbnails in the center; an editable cell in
 * error also gets an error label at the bottom. The thumbnails come from refreshSignaturesList,
 * which first relabels the signatures from signatureFields through processSignatures and then
 * rebuilds the FlowPane. Clicking a thumbnail either opens the attachment or requests its download
 * and rebuilds the list. The flowPane field is shared state, so makeSignatureCell must assign it
 * before any refresh, and signatureFields and users should be set before the views are built.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXSpinner
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.attachments.AttachmentLauncher
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.PhotoAttachmentInfo
import com.welvavex.unity.db.config.UserData
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.ui.forms.SelectUserDialog
import java.io.File
import javafx.geometry.HPos
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment

/**
 * Form field view for signature attachments; it holds the field and user lists supplied from
 * outside, plus the most recently built container and thumbnail pane.
 */
class FxTypeViewSignatures: FxTypeView<TypeDate> (TypeDate()) {
    /**
     * Fields whose attribute definitions supply the thumbnail labels; it is read on every refresh,
     * so set it before a view is created. An empty list leaves the labels unchanged.
     */
    var signatureFields: List<CustomFieldData> = ArrayList()

    /**
     * Users offered in the sign-as dialog; the click handler reads this property at click time, so
     * a later assignment also reaches cells that already exist.
     */
    var users: List<UserData> = emptyList()
    private var root: Node? = null
    /**
     * Pane of the most recently built cell; it is lateinit, so refreshSignaturesList fails if it
     * runs before makeSignatureCell assigns it. Every refresh, including those started by clicks,
     * works on the pane that was stored last.
     */
    private lateinit var flowPane: FlowPane
    private var signatureListView: JFXListView<PhotoAttachmentInfo>? = null

    /**
     * Read-only cell: it has no add button, and attachments open with the read-only flag set.
     */
    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node
        = makeSignatureCell(customFieldData, featureDetail, false)

    /**
     * The geometry type and the create flag are not used; only the editable flag differs from the
     * read-only path.
     */
    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean): Node
        = makeSignatureCell(customFieldData, featureDetail, true)

    private fun makeSignatureCell(customFieldData: CustomFieldData?,
                                  featureDetail: FeatureDetail?,
                                  editable: Boolean): BorderPane {
        // root
        val container = BorderPane()
        root = container

        val attributeDefinition = customFieldData?.attributeDefinition
        // Missing field data counts as no error.
        val shouldShowError = customFieldData?.isShouldShowError ?: false

        // Title with an add signature button
        val titleBar = BorderPane()
        run {
            // left

            HBox().apply {
                alignment = Pos.CENTER_LEFT

                // Signature logo
                ImageView(Image("form_signature_normal".imageUrl("Form"))).apply {
                    fitWidth = 20.0
                    fitHeight = 20.0
                    // Inside apply, children resolves to the enclosing HBox because ImageView has
                    // no public children, so the icon lands in the HBox; the padding set next
                    // likewise applies to the HBox.
                    children.add(this)

                    // Signature title
                    padding = EdgeInsets.only(8.0, 0.0, 0.0, 0.0)

                    // Label aligned center left
                    Label().apply {
                        text = getText(R.string.feature_signatures_label)

                        // Title color
                        setTextColor(this, Theme.of(BuildContext()).textTheme!!.subhead.color)

                        alignment = Alignment.centerLeft
                        maxWidth = Double.MAX_VALUE

                        // Title padding
                        padding = EdgeInsets.only(8.0, 0.0, 0.0, 0.0)

                        // Title height
                        prefHeight = 20.0

                        // Title style
                        styleClass.add("form-signature-cell-title")

                        if (shouldShowError) {
                            styleClass.add("form-signature-cell-error-title")
                        } else {
                            styleClass.add("form-signature-cell-title")
                        }

                        // The label also goes into the HBox after the icon, so the order from left
                        // to right is icon, then title.
                        children.add(this)
                    }

                }

                titleBar.left = this
            }

            // right

            if (editable) {
                HBox().apply {

                    // Button add
                    RaisedButton().apply {
                        text = getText(R.string.signature_button_add)

                        children.add(this)

                        contentDisplay = ContentDisplay.TOP

                        styleClass.add("signatures-header-button")

                        // Button margin
                        BorderPane.setMargin(this, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))

                        // Button clicked
                        setOnAction {
                            // Opens the user picker in signature mode with the current users list;
                            // no result handling follows in this handler.
                            SelectUserDialog.show(
                                    SelectUserDialog.SelectType.Signature,
                                    getText(R.string.sign_form_as),
                                    users
                            )
                        }
                    }

                    titleBar.right = this
                }
            }

        }
        container.top = titleBar

        // Signature area
        FlowPane().apply {
            // This is assigned before refreshSignaturesList runs, because that method clears and
            // fills flowPane; reversing the order would hit the uninitialised lateinit field or an
            // older cell's pane.
            flowPane = this

            // Signature area margin
            padding = EdgeInsets.symmetric(20.0, 16.0)

            // Signature area column alignment
            columnHalignment = HPos.LEFT

            // Signature area width spacing
            hgap = 32.0

            // Signature area height spacing
            vgap = 32.0

            // Signature List
            refreshSignaturesList(featureDetail!!, editable)

            // Add signature area
            container.center = this
        }

        // An editable cell in error shows its message at the bottom and keeps BorderPane's default
        // padding and style; every other case gets fixed padding and a style class chosen by the
        // editable flag.
        if (editable && shouldShowError) {
            Label().apply {
                // Null field data or a null message yields an empty label.
                text = customFieldData?.errorMsg ?: ""
                alignment = Alignment.centerLeft
                maxWidth = Double.MAX_VALUE
                isWrapText = true
                styleClass.add("form-cell-error-label")
                padding = EdgeInsets.only(0.0, 10.0, 0.0, 0.0)
                container.bottom = this
            }
        } else {
            container.padding = EdgeInsets.only(2.0, 0.0, 0.0, 10.0)
            if (editable) {
                container.styleClass.add("form-cell-editable")
            } else {
                container.styleClass.add("form-cell")
            }
        }
        return container
    }

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x") =
            "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"

    fun String.url() =
            "Images/Attachment.xcassets/$this.imageset/$this@3x.png"

    /**
     * Rebuilds the thumbnail pane from scratch: it clears the pane, refreshes the labels, then
     * adds one StackPane per signature in list order. It runs when the cell is first built and
     * again after a download request succeeds.
     */
    private fun refreshSignaturesList(featureDetail: FeatureDetail, editable: Boolean) {
        flowPane.children.clear()

        processSignatures(featureDetail, signatureFields)

        featureDetail.signatures.forEach { sig ->

            // Signature thumbnail container
            StackPane().apply stackPane@{

                // The box is 127 by 89.5 with a 1 px border, so the 125 by 87.5 image fills its
                // inside.
                prefWidth = 127.0
                prefHeight = 89.5

                setBackgroundColor(this, Colors.white)

                style = "    -fx-border-style: solid solid solid solid;" +
                        "    -fx-border-width: 1;" +
                        "-fx-border-color: #d1d1d1;"

                // Signature view
                val file = File(sig.file.absolutePath).toURI().toString()
                // The file is decoded at no more than 100 by 70 while keeping its aspect ratio,
                // then scaled to fit 125 by 87.5 for display.
                val image = Image(file, 100.0, 70.0, true, true)
                ImageView(image).apply {
                    this.fitWidth = 125.0
                    this.fitHeight = 87.5
                    this.isCache = true
                    StackPane.setAlignment(this, Pos.CENTER)
                    // Exactly one of the three overlays is visible: the image when SYNCED, the
                    // spinner when DOWNLOADING, and the download icon for any other status.
                    isVisible = sig.attachmentData.downloaded == AttachmentData.SyncStatus.SYNCED
                    children.add(this)
                }

                // Downloading
                JFXSpinner().apply {
                    maxWidth = 36.0
                    maxHeight = 36.0
                    translateY = -10.0
                    isVisible = sig.attachmentData.downloaded == AttachmentData.SyncStatus.DOWNLOADING
                    children.add(this)
                }

                // Not downloaded icon
                ImageView(Image("attachment_download".url())).apply {
                    fitWidth = 50.0
                    fitHeight = 50.0
                    translateY = -10.0
                    isVisible = sig.attachmentData.downloaded != AttachmentData.SyncStatus.DOWNLOADING && sig.attachmentData.downloaded != AttachmentData.SyncStatus.SYNCED
                    children.add(this)
                }

                // Signature label box
                VBox().apply {
                    prefWidth = 125.0
                    prefHeight = 20.0
                    maxHeight = 20.0
                    alignment = Pos.CENTER
                    setBackgroundColor(this, Colors.grey[400])
                    padding = EdgeInsets.only(0.0, 0.0, 0.0, 1.0)
                    StackPane.setAlignment(this, Pos.BOTTOM_CENTER)

                    // Signature label
                    Label().apply {
                        setTextColor(this, Colors.white)
                        text = sig.label
                        textAlignment = TextAlignment.CENTER
                        children.add(this)
                    }

                    // The qualified this@stackPane is needed here, because an unqualified children
                    // inside the VBox apply would mean the VBox's own list.
                    this@stackPane.children.add(this)
                }

                setOnMouseClicked {
                    // isStillSincePress filters out drags, so only a primary-button click without
                    // movement acts.
                    if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                        // A synced attachment opens in the launcher, read-only when the cell is
                        // not editable; otherwise a download is requested for the signature's
                        // position in the list.
                        if (sig.attachmentData.attachmentFile.downloaded == AttachmentData.SyncStatus.SYNCED) {
                            AttachmentLauncher.show(featureDetail, sig, !editable)
                        } else {
                            // A true result triggers a full rebuild, so the overlays show the new
                            // status; false leaves the pane as it is. indexOf returns the first
                            // equal entry.
                            if (AttachmentData.downloadAttachment(sig, featureDetail.signatures.indexOf(sig))) {
                                refreshSignaturesList(featureDetail, editable)
                            }
                        }
                    }
                }

                flowPane.children.add(this)

            }
        }
    }

    /**
     * A null feature or a null or empty field list leaves every label unchanged. For each
     * signature whose id, obtained through BaseFormHelper, matches a field's definition id, the
     * label becomes that definition's alias name; signatures with no match keep their label.
     * Example: with fields for ids 5 and 9, only signatures that map to 5 or 9 are relabelled.
     */
    private fun processSignatures(feature: FeatureDetail?, signatureFields: List<CustomFieldData>?) {
        feature?.let { featureDetail ->
            signatureFields?.let { signatureFields ->

                if (signatureFields.isNotEmpty()) {
                    val signatureAttributeDefinitionMap = makeAttributeDefinitionMap(signatureFields)

                    // loop through all signatures and set their label text to attribute alias names
                    featureDetail.signatures.forEach { photoAttachmentSignature ->
                        BaseFormHelper.getAttributeDefinitionIdFromSignature(photoAttachmentSignature)?.let { id ->
                            signatureAttributeDefinitionMap[id]?.let { attributeDefinition ->
                                photoAttachmentSignature.label = attributeDefinition.aliasName
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Indexes the fields by attribute definition id; a null id throws through !!, and a repeated
     * id keeps the later field's definition. Example: ids 3 and 3 with aliases A, then B, map 3 to
     * the definition whose alias is B.
     */
    private fun makeAttributeDefinitionMap(fields: List<CustomFieldData>): Map<Long, AttributeDefinition> {
        val result = HashMap<Long, AttributeDefinition>()

        fields.forEach {
            val ad = it.attributeDefinition
            result[ad.id!!] = ad
        }

        return result
    }

}
