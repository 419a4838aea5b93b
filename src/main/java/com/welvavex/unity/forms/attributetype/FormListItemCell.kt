/*
 * Renders one row of a JavaFX list of forms. Each call to updateItem rebuilds the row's graphic. A
 * row with a header title gets only a title label. Any other row gets a title, a description and
 * date, and an overflow button. A click on the button builds a popup of actions that depend on
 * permission checks: view on map, locate, and delete. A primary click on a form row loads its
 * feature detail on a background thread and opens an asset detail screen.
 */
package com.welvavex.unity.forms.attributetype

import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXPopup
import com.jfoenix.controls.JFXRippler
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.util.BaseDateUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.FormListItem
import com.welvavex.unity.data.MapState
import com.welvavex.unity.db.config.WorkOrderStatusData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.FormManager
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.ShowMapScreen
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.map.LocateMapFeatureEvent
import com.welvavex.unity.ui.map.ShowMapFeatureEvent
import com.welvavex.unity.forms.FxFormHelper
import com.welvavex.util.arcgis.FxMapUtils
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList

/**
 * domainItemId is looked up for a work-order-type permission check. pageTitleLabel is rewritten
 * after a delete. isCityworksInspection decides whether map actions search child domain items. The
 * displayText of featureDetail becomes the map screen title.
 */
class FormListItemCell(
  private val domainItemId: Long,
  var pageTitleLabel: Label,
  val isCityworksInspection: Boolean = false,
  val featureDetail: FeatureDetail
) : JFXListCell<FormListItem>() {

  fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String {
    return "Images/" + xcassetName + ".xcassets/" + this + ".imageset/" + this + nameSuffix + ".png"
  }

  override fun updateItem(item: FormListItem?, empty: Boolean) {
    super.updateItem(item, empty)
    // A reused empty cell must drop the previous row's graphic and click handler, or it would
    // still show and react as that row.
    if (empty) {
      setGraphic(null)
      setOnMouseClicked(null)

    } else {
      // All visible content is carried by the graphic, so the cell's own text is cleared.
      setText("")

      setPadding(EdgeInsets.symmetric(5.0, 16.0))

      WorkOrderStatusData.getWorkOrderStatusDescription(item!!.workOrderStatusId)

      val pane = BorderPane()
      pane.styleClass.addAll("form-cell", "asset-cell")
      // A null or empty headerTitle marks a form row; any other value marks a section header row.
      if (item.headerTitle.isNullOrEmpty()) {

        pane.setPadding(EdgeInsets.symmetric(5.0, 16.0))

        val leftSide = BorderPane()
        // The feature's own description is preferred; the form definition's description is the
        // fallback.
        val description = item.featureInfo?.description ?: item.formDefinition.description
        // With no creation date this is empty, so the bottom label's second line is blank.
        val formattedDate = item.creationDate?.let { BaseDateUtils.getInstance().formatDateAndTime(it) } ?: ""

        leftSide.top = Label().apply {
          text = item.displayText
          setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
          alignment = Alignment.centerLeft
          maxWidth = Double.MAX_VALUE
          styleClass.add("form-asset-label4")
        }
        leftSide.bottom = Label().apply {
          text = "$description\n$formattedDate"
          setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
          alignment = Alignment.centerLeft
          maxWidth = Double.MAX_VALUE
          styleClass.add("form-asset-label5")
        }

        pane.left = leftSide

        val buttons = HBox()
        val edge = 50.0
        buttons.children.add(RaisedButton().apply {
          // Make it square as possible
          setMinWidth(edge)
          setPrefWidth(edge)
          setMaxWidth(edge)
          graphic = Icon(Icons.more_vert, "24", Colors.grey)
          contentDisplay = ContentDisplay.TOP
          graphicTextGap = 5.0
          styleClass.add("asset-header-button")
          BorderPane.setMargin(
            this, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0)
          )
          // The action list is rebuilt on every click, so permission checks use the state at click
          // time.
          setOnAction {
                val actions:MutableList<ActionItem> = ArrayList<ActionItem>()
            // When no DomainItem is found, only the classification-level permission can allow View
            // on map.
            var domainItem = DomainItem.findById(domainItemId)
            var isViewOnMapActionAllowed = State.getInstance()
              .isActionAllowedForClassification(State.ClassificationAction.VIEW_ON_MAP) ||
                    (domainItem != null &&
                     State.getInstance()
                       .isActionAllowedForWoType(State.ClassificationAction.VIEW_ON_MAP, domainItem.workOrderTypeId))

            // Both map actions share this map state, which highlights this row's feature. The cast
            // requires every form row to be a FeatureListItem.
            val mapState = MapState().setHighlightFeature(item as FeatureListItem)
            if (isViewOnMapActionAllowed) {
              actions.add(
                ActionItem(
                  null, R.string.form_menu_view_on_map, Image("menu_view_map".imageUrl("Menu")), false, action = {
                    if (!isCityworksInspection) {
                      // For non-Cityworks lists, the map is told to search child domain items of
                      // the highlighted feature.
                      mapState.selectState = MapState.SelectState.SEARCH_CHILD_DOMAIN_ITEMS
                    }
                    EventBus.getDefault().postSticky(ShowMapFeatureEvent().setFullScreen(true).setClearsMap(true).setMapState(mapState))
                    Navigator.push(ShowMapScreen(featureDetail?.displayText ?: ""))
                  }
                )
              )
            }

            // Locate is added with no permission check and turns on the compass in the shared map
            // state.
            actions.add(
              ActionItem(
                null, R.string.form_menu_locate, Image("menu_compass_normal".imageUrl("Menu")), false, action = {
                  if (!isCityworksInspection) {
                    mapState.selectState = MapState.SelectState.SEARCH_CHILD_DOMAIN_ITEMS
                  }
                  EventBus.getDefault().postSticky(
                    LocateMapFeatureEvent().setFullScreen(true).setClearsMap(true)
                      .setMapState(mapState.setCompassVisible(true))
                  )
                  Navigator.push(ShowMapScreen(featureDetail?.displayText ?: ""))
                }
              )
            )

            // Delete is offered only when State allows it for this row's work order and form
            // definition.
            if (State.getInstance().shouldShowDeleteOption(item.workOrderId, item.formDefinition.id) ) {
              actions.add(
                ActionItem(
                  null, R.string.form_menu_delete, Image("menu_delete_normal".imageUrl("Menu")), false, action = {
                    FxFormHelper.confirmDeleteForm(item) {
                      // Remove the form item from the list and update the title
                      val currentItems = listView.items
                      currentItems.remove(item)
                      listView.items = currentItems
                      if (currentItems.size == 0) {
                        LogUtils.i("EMPTY FORMS LIST")
                      }
                      // A list of 5 or more remaining items shows size minus 2, so 5 shows 3. A
                      // list with fewer than 2 items shows its size unchanged, so 1 shows 1 and 0
                      // shows 0.
                      val childItemCount =
                        if (currentItems.size >= 2) currentItems.size - 2 else currentItems.size
                      val updatedTitleString =
                        Platform.getInstance().getString(
                          R.string.child_domain_item_and_count,
                          Platform.getInstance().getString(R.string.tab_title_forms),
                          childItemCount
                        )
                      // The label is updated directly. The event is posted sticky so a subscriber
                      // that registers later still gets the latest title.
                      pageTitleLabel.text = updatedTitleString
                      EventBus.getDefault().postSticky(FxTypeViewFormList.FormsListUpdatedEvent(updatedTitleString))
                    }
                  }
                )
              )
            }

            // A new popup is made per click, and the overflow page gets it as a reference.
            var menu = JFXPopup()

            var menuList = ActionOverflowPage(actions, menu)

            menu.setPopupContent(menuList.buildNode(BuildContext()) as Region)
            // The popup is anchored to the button's top-right.
            menu.show(
              this, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT
            )
          }
        })

        pane.right =  buttons

      } else {
        // Header rows use less vertical padding than form rows.
        pane.setPadding(EdgeInsets.symmetric(1.0, 16.0))

        pane.top = Label().apply {
          text = item.headerTitle
          setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
          alignment = Alignment.centerLeft
          maxWidth = Double.MAX_VALUE
          styleClass.add("form-asset-label1")
        }
      }
      graphic = pane

      // The handler is set for both row kinds; header rows are filtered out inside.
      setOnMouseClicked {
        // isStillSincePress skips clicks where the mouse moved after the press, so drags do not
        // open the detail screen.
        if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
          (Platform.getInstance() as FxPlatform).background {
            try {
              // Header rows do not open an asset detail screen
              if (item.headerTitle.isNullOrEmpty()) {
                // This local featureDetail shadows the constructor property. Loading failures
                // either return null, handled below, or throw LoadingException, caught at the end.
                val featureDetail = FormManager.loadFeatureDetail(item as FeatureListItem)
                if (featureDetail != null) {
                  val classificationId = State.getInstance().currentClassificationId
                  val domainItemClassification = DomainItemClassification.findById(false, classificationId)
                  // For a Cityworks inspection classification, the read-only flag comes from an
                  // AssetDetailScreen found by the Navigator. If none is found it defaults to
                  // true. Every other classification opens read-only.
                  val isReadOnly =
                    if (domainItemClassification != null && domainItemClassification.isCityworksInspectionClassification)
                      (Navigator.find { view -> view is AssetDetailScreen } as? AssetDetailScreen)
                        ?.let { assetDetailScreen -> assetDetailScreen.isReadOnly } ?: true
                    else true

                  Navigator.push(
                    AssetDetailScreen(featureDetail, isReadOnly, 0, false, true)
                  )

                } else {
                  // A null detail is logged and shown to the user as an error dialog.
                  LogUtils.e("Failed to load feature details for feature item: $item")
                  BaseUiUtils.getInstance()
                    .show(DialogArgs<Any>("Error", "Failed to load feature").setError(true))
                }
              }
            } catch (ex: FxMapUtils.LoadingException) {
              // A LoadingException's displayMessage is shown to the user as an error dialog.
              BaseUiUtils.getInstance().show(DialogArgs<Any>("Error", ex.displayMessage).setError(true))
            }
          }
        }
      }

      // A new rippler is assigned on every non-empty update.
      cellRippler = JFXRippler()
    }
  }
}
