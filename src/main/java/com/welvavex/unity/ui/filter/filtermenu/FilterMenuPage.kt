/*
 * Builds a filter menu panel: a fixed header bar with a back button, a title and a reset button,
 * above a list of filter options drawn by FilterMenuCell. Every change to the filter, whether from
 * a cell or from reset, goes through onFilterUpdated. That method publishes the current
 * FilterConfig to item lists of the matching DomainItemListType, then reloads the options. The
 * cells read their settings from class-level members of FilterMenuCell that this page sets, not
 * from the page itself.
 */
package com.welvavex.unity.ui.filter.filtermenu

import com.jfoenix.controls.JFXListView
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.forms.attributetype.FxTypeViewDomainItems
import com.welvavex.unity.json.config.formdefinition.FilterConfig
import com.welvavex.unity.json.config.formdefinition.FilterOption
import com.welvavex.unity.ui.DomainItemListType
import com.welvavex.unity.ui.ios.childdomainitem.FilterChildDomainItemsEvent
import com.welvavex.unity.ui.ios.domainitems.FilterDomainItemsEvent
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.util.Callback
import org.greenrobot.eventbus.EventBus

/**
 * parentId and attributeId are not stored on the page; they are only handed to FilterMenuCell in
 * init.
 */
class FilterMenuPage(
    private val domainItemListType  : DomainItemListType,
    private val filterConfig        : FilterConfig,
    parentId                        : Long,
    attributeId                     : Long,
    val hideAction                  : () -> Unit
) {

    /**
     * Assigned at the end of init, so callers embed it only after construction.
     */
    lateinit var root : Node
    private lateinit var listView : JFXListView<FilterOption>
    private val leftRow = HBox()
    private val centerRow = HBox()
    private val rightRow = HBox()

    init {
        val pane = BorderPane()
        pane.prefWidth = 550.0
        pane.prefHeight = 500.0
        // Equal min, pref and max heights pin the header at 48 px.
        pane.top = BorderPane().apply {
            minHeight = 48.0
            prefHeight = 48.0
            maxHeight = 48.0
            JFXDepthManager.setDepth(this, 1)
            left = leftRow.apply {
                setBackgroundColor(Colors.grey[200])
                alignment = Alignment.centerLeft
                spacing = 8.0
                prefWidth = 100.0
                BorderPane.setMargin(this, EdgeInsets.only(left = 0.0))
                children += RaisedButton().apply {
                    text = getText(R.string.back)
                    setTextColor(Colors.blue[500])
                    padding = EdgeInsets.all(8.0)
                    HBox.setMargin(this, EdgeInsets.only(left = 8.0))
                    // Back only calls hideAction, so the filter state posted so far stays in
                    // effect.
                    setOnAction { hideAction() }
                }
            }
            center = centerRow.apply {
                setBackgroundColor(Colors.grey[200])
                alignment = Alignment.center
                children += Label().apply {
                    text = getText(R.string.filter_list_title)
                    setTextColor(Colors.black)
                    alignment = Alignment.center
                    styleClass += "title"
                }
            }
            right = rightRow.apply {
                setBackgroundColor(Colors.grey[200])
                alignment = Alignment.centerRight
                spacing = 8.0
                prefWidth = 100.0
                BorderPane.setMargin(this, EdgeInsets.only(right = 0.0))
                children += RaisedButton().apply {
                    text = getText(R.string.sort_reset)
                    setTextColor(Colors.blue[500])
                    padding = EdgeInsets.all(8.0)
                    HBox.setMargin(this, EdgeInsets.only(right = 8.0))
                    // Reset re-runs onFilterUpdated so listeners and the list both see the cleared
                    // config.
                    setOnAction { filterConfig.reset(); onFilterUpdated() }
                }
            }
        }
        pane.center = JFXListView<FilterOption>().also {
            listView = it
            // 452 is the pane's 500 minus the 48 px header.
            it.prefHeight = 452.0
            it.cellFactory = Callback { FilterMenuCell() }
        }
        root = pane

        // These are set on the FilterMenuCell class, so every cell shares them. Building another
        // page replaces them for cells of earlier pages too.
        FilterMenuCell.domainItemListType = domainItemListType
        FilterMenuCell.filterConfig = filterConfig
        FilterMenuCell.onFilterUpdated = { onFilterUpdated() }
        FilterMenuCell.parentId = parentId
        FilterMenuCell.attributeId = attributeId
        // Must follow the listView assignment, or the lateinit read fails. It also applies the
        // current filter once when the menu opens.
        onFilterUpdated()
    }

    private fun onFilterUpdated() {
        // For any other list type, no event is posted and only the list is refreshed.
        if (domainItemListType == DomainItemListType.DOMAIN_ITEM)  {
            // A sticky post keeps the latest event, so subscribers that register later still
            // receive it.
            EventBus.getDefault().postSticky(FilterDomainItemsEvent(filterConfig))
        } else if (domainItemListType == DomainItemListType.CHILD_DOMAIN_ITEM) {
            EventBus.getDefault().postSticky(FilterChildDomainItemsEvent(filterConfig))
            // Child lists also get the event through this direct callback, besides the sticky
            // post.
            FxTypeViewDomainItems.onFilterChildDomainItems.invoke(FilterChildDomainItemsEvent(filterConfig))
        }
        // setAll replaces the whole list, so the options match the config after each change.
        listView.items.setAll(filterConfig.getFilterableAttributesForUser())
    }
}
