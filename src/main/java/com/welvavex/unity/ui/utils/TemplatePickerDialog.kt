/*
 * Shows a non-modal, bottom-animated picker dialog that steps through AssetTemplatePage screens.
 * reloadData records each page's items by ordinal and swaps in a freshly built TemplatePickerPage,
 * fading it in when it replaces an earlier page. Emitting a page on backButtonFlow drops that page
 * and rebuilds the previous ordinal from the recorded items, re-showing the dialog if it is
 * hidden.
 */
package com.welvavex.unity.ui.utils

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.cityworks.ui.AssetTemplatePage
import com.welvavex.unity.util.PickListItem
import javafx.animation.FadeTransition
import javafx.scene.Node
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.stage.Modality
import javafx.util.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class TemplatePickerDialog : JFXAlert<Void?>(NavigatorState.stage) {

    /**
     * Emit the page currently shown; the collector in init then returns to the page one ordinal
     * lower.
     */
    val backButtonFlow = MutableSharedFlow<AssetTemplatePage>()

    companion object {
        // Every access creates a new dialog.
        val instance: TemplatePickerDialog
            get() = TemplatePickerDialog()
    }

    init {
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        isOverlayClose = false
        CoroutineScope(Dispatchers.Main).launch {
            // Going back drops the current page and shows the previous one again.
            backButtonFlow.collect {
                // With fewer than two recorded pages there is nothing to go back to, so the event
                // is ignored. Example: from ordinal 2 with pages 0, 1 and 2 recorded, page 1 is
                // rebuilt from its stored items and entry 2 is removed.
                if (pagesMap.size >= 2) {
                    val prevData = pagesMap[it.ordinal - 1]
                    pagesMap.remove(it.ordinal)
                    @Suppress("UNCHECKED_CAST")
                    reloadData(prevData as MutableList<PickListItem<Any>>,AssetTemplatePage.values()[it.ordinal - 1])

                    if(!isShowing){
                        show()
                    }
                }
            }
        }
    }

    /**
     * Items last loaded for each page, keyed by AssetTemplatePage ordinal.
     */
    private val pagesMap = mutableMapOf<Int, List<*>>()

    fun <T> reloadData(items:List<PickListItem<T>>, page: AssetTemplatePage){
        // Null on the first load, when the dialog has no content yet, so the fade below is
        // skipped.
        val previousPage: Node? = (((dialogPane.content as? Pane)?.children?.firstOrNull() as? StackPane)?.children?.firstOrNull())
        pagesMap[page.ordinal] = items

        val newPage = TemplatePickerPage(this,items,page)
        val newPageWidget = newPage.buildNode(BuildContext())


        setContent(newPageWidget)
        newPage.onCreate()

        // Fade in only when replacing an already shown page.
        if(previousPage != null){
            val transition = FadeTransition(Duration(500.0), newPageWidget)
            transition.fromValue = 0.0
            transition.toValue = 1.0
            transition.play()
        }

    }
}
