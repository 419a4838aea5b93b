/*
 * Shows the grouped artifacts as a checkable list and, from the toolbar action, hands the checked
 * and unchecked artifacts to an ArtifactDownloadManager for download. onCreate flattens the
 * multimap into listItems, which _buildNode then loads into the list view, so onCreate must run
 * before the node is built. While resumed, the screen is registered on the default EventBus, and a
 * finished download event or a confirmed dialog pops the screen through Navigator. The manager's
 * own onCreate and onDestroy are driven from the screen's lifecycle.
 */
package com.welvavex.unity.ui.artifactdownload

import android.util.Log
import android.widget.Toast
import com.google.common.collect.LinkedHashMultimap
import com.jfoenix.controls.JFXListView
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.unity.R
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.model.config.Artifact
import com.welvavex.unity.ui.ArtifactDataManager
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ws.ArtifactDownloadManager
import com.welvavex.unity.ws.SyncInProgressException
import com.welvavex.unity.ws.SyncManager
import java.util.Locale
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.image.Image
import javafx.scene.layout.BorderPane
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ArtifactDownloadScreen(private val artifactList: LinkedHashMultimap<String, ArtifactDataManager.ArtifactDisplayListItem>) : Screen() {
    private var sectionHeaders: MutableList<String>? = null
    private var artifactDownloadManager: ArtifactDownloadManager = ArtifactDownloadManager()
    private var subscribed = false
    private lateinit var root: Parent
    private lateinit var artifactCellList: JFXListView<ArtifactCellItem>
    private val listItems = mutableListOf<ArtifactCellItem>()

    fun String.imageUrl(xcassetName: String, nameSuffix : String = "@3x") = "Images/$xcassetName.xcassets/${this@imageUrl}.imageset/${this@imageUrl}${nameSuffix}.png"


    override fun onCreate() {
        super.onCreate()
        artifactDownloadManager.onCreate()
        sectionHeaders = mutableListOf();
        // Cleared first so a repeated onCreate does not duplicate rows.
        listItems.clear()
        // Rows follow the multimap's insertion order: keys A with two items and B with one give
        // header A, two artifact rows, header B, one artifact row, then the footer, six rows in
        // all.
        artifactList.keySet().forEach { key ->
            sectionHeaders!!.add(key)
            listItems.add(ArtifactCellItem(key, null, ArtifactCellType.SECTION_HEADER))
            artifactList[key].forEach { item ->
                listItems.add(ArtifactCellItem(item.title, item, ArtifactCellType.ARTIFACT_CELL))
            }
        }
        listItems.add(ArtifactCellItem("Footer", null, ArtifactCellType.FOOTER))
    }

    override fun onResume() {
        if (!destroyed) {
            super.onResume()
            // The flag keeps the screen from registering twice, which EventBus rejects with an
            // exception, and no registration happens once the screen is destroyed.
            if (!subscribed) {
                EventBus.getDefault().register(this)
                subscribed = true
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (subscribed) {
            EventBus.getDefault().unregister(this)
            subscribed = false
        }
    }

    override fun onDestroy() {
        // Clears the subscription regardless of the flag before the download manager and the base
        // screen are torn down.
        EventBus.getDefault().unregister(this)
        subscribed = false
        artifactDownloadManager.onDestroy()
        super.onDestroy()
    }

    override fun _buildNode(context: BuildContext): Node {
        return BorderPane().apply {
            root = this
            top = NavigationToolbar(
                title = "",
                isBackButtonVisible = true,
                backgroundColor = Colors.navigationToolbarColor,
                titleColor = Colors.white,
                actions = arrayListOf(
                    ActionItem(null, getText(R.string.download_artifacts).uppercase(Locale.getDefault()), Image("menu_sync_normal".imageUrl("Menu")), false) { onDownload() }
                )
            ).buildNode(context)
            center = JFXListView<ArtifactCellItem>().apply {
                artifactCellList = this
                selectionModel = NoSelectionModel()

                setCellFactory { ArtifactCell() }
                items.setAll(
                    listItems
                )

                // The items are set again on a later FX thread pass, and refresh() makes every
                // visible cell rerun updateItem, so the rows reflect the list once the view is in
                // place.
                Platform.runLater {
                    artifactCellList.items.setAll(
                        listItems
                    )
                    artifactCellList.refresh()
                }
            }
        }
    }

    private fun onDownload() {
        try {
            // A download starts only while the manager has no current task, so repeated taps
            // during a download do nothing.
            if (artifactDownloadManager.currentTask == null) {
                SyncManager.getInstance().syncSafeOperation(true) {
                    installSelectedArtifacts(artifactList)
                }
            }
        }
        catch (e: SyncInProgressException) {
            LogUtils.v("Sync in progress, not allowing artifact download.")
            com.welvavex.common.Platform.getInstance().showToast(com.welvavex.common.Platform.getInstance().getString(R.string.sync_in_progress_please_wait), Toast.LENGTH_SHORT)
        }
    }

    private fun installSelectedArtifacts(artifactList: LinkedHashMultimap<String, ArtifactDataManager.ArtifactDisplayListItem>) {
        // Without a usable network the method returns before touching the manager, so nothing is
        // downloaded or marked skipped.
        if(!BaseNetworkUtils.getInstance().isNetworkOk(false, true)) {
            return
        }
        val selectedArtifacts = ArrayList<Artifact>()
        val skippedArtifacts = ArrayList<Artifact>()
        for (key in artifactList.keySet()) {
            val artifactDisplayListItems = ArrayList(artifactList[key])
            val count = artifactDisplayListItems.size
            for (i in 0 until count) {
                val artifactItem = artifactDisplayListItems[i]
                // Only items whose type is 0 are sorted into the two lists; any other item is left
                // out of both.
                if (artifactItem.type == 0) {
                    val selected = artifactItem.isChecked
                    val artifact: Artifact = artifactItem.value
                    if (LogUtils.isLoggable(Log.DEBUG)) {
                        LogUtils.d("Artifact " + artifact + " " + (if (selected) "" else "NOT ") + "selected")
                    }
                    if (selected) {
                        selectedArtifacts.add(artifact)
                    }
                    else {
                        skippedArtifacts.add(artifact)
                    }
                }
            }
        }
        // Unchecked artifacts are passed as skipped rather than dropped, and both lists are set
        // before the download call.
        artifactDownloadManager.setSelectedArtifacts(selectedArtifacts)
        artifactDownloadManager.setSkippedArtifacts(skippedArtifacts)
        artifactDownloadManager.downloadArtifacts()
    }

    @Subscribe
    fun onArtifactUtilsEvent(event: ArtifactDownloadManager.ArtifactDownloadControllerEvent) {
        // Only the finishing event acts. It is removed as a sticky event so later subscribers are
        // not handed it again, and the pop is sent to the foreground because this default-mode
        // handler runs on the posting thread.
        if (event.isFinish) {
            EventBus.getDefault().removeStickyEvent(event)
            com.welvavex.common.Platform.getInstance().foreground {
                Navigator.pop()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConfirmGenericDialog(event: DialogConfirmEvent<*>) {
        val tag = event.tag
        // Both known dialog tags close the screen on the foreground thread; any other tag is
        // ignored.
        if (tag == "DIALOG_TAG_NO_SELECTION") {
            com.welvavex.common.Platform.getInstance().foreground {
                Navigator.pop()
            }
        }
        else if (tag == "DIALOG_TAG_CONFIRM") {
            com.welvavex.common.Platform.getInstance().foreground {
                Navigator.pop()
            }
        }
    }
}
