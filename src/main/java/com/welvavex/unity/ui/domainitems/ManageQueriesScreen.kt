/*
 * Shows the queries passed in as a list in which each row has a clear button, with a navigation
 * toolbar above the list and a status bar below it. The init block turns each
 * ManageQueriesPopOverViewModel into a ManageQueryModel. _buildNode copies those models into the
 * list view, so both lists share the same objects. _buildNode must run before onResume or
 * onConfirm, because they use the lateinit rootPane and queriesListView. While the screen is
 * resumed it listens on EventBus: a confirmation tagged TAG_CLEAR_WORK_ACTIVITIES clears that
 * query's work activities, marks its model as not cached and redraws the rows.
 */
package com.welvavex.unity.ui.domainitems

import com.jfoenix.controls.JFXListView
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.AllActivitySync
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.bars.StatusBar
import com.welvavex.unity.ui.utils.CityworksSnackBar
import com.welvavex.unity.util.getText
import com.welvavex.unity.ws.SyncProgressEvent
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.layout.BorderPane
import javafx.util.Callback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ManageQueriesScreen(queries: MutableList<ManageQueriesPopOverViewModel>) : Screen() {

    companion object {
        /**
         * Tag that ManageQueryItemCell puts on its confirmation dialog; onConfirm acts only on
         * events that carry this tag.
         */
        const val TAG_CLEAR_WORK_ACTIVITIES = "TAG_CLEAR_WORK_ACTIVITIES"
    }

    private var navigationToolbar : NavigationToolbar? = null

    private lateinit var rootPane: BorderPane

    private lateinit var queriesListView: JFXListView<ManageQueryModel>
    /**
     * Tracks EventBus registration so that onResume registers this screen at most once between
     * pauses.
     */
    private var subscribed = false
    /**
     * Holds the row models, built once in init; the list view's items refer to the same objects,
     * so changing isCached here shows up after a refresh.
     */
    private var manageQueriesList: ObservableList<ManageQueryModel> = FXCollections.observableArrayList()
    private var statusBar: StatusBar? = null

    /**
     * Maps the given queries to list models; the default query (id -1) gets a
     * title based on the current classification.
     */
    init {
        manageQueriesList.addAll(queries.map { query ->
            ManageQueryModel(
                queryId = query.queryId,
                queryName = if (query.queryId == -1) {
                    // The id -1 marks the default query; its title depends on the classification
                    // rather than on the query's own title.
                    getDefaultQueryTitle()
                } else {
                    query.title
                },
                isCached = if (query.queryId == -1) {
                    false // The default query is always treated as not cached.
                } else {
                    // Only the Downloaded status counts as cached, and any other status leaves the
                    // clear button disabled.
                    query.downloadStatus == CityworksQueriesDownloadStatus.Downloaded
                }
            )
        })
    }

    private fun getDefaultQueryTitle(): String {
        // Reads the classification that is current when the screen is built, so the default title
        // is fixed at construction.
        val currentClassification = DomainItemClassification.get(State.getInstance().currentClassificationId)
        // The work-order check runs first, then inspection; any other classification falls back to
        // the service-request title.
        return if (currentClassification.isCityworksWorkOrderClassification) {
                getText(R.string.cityworks_my_workorders)
        } else if (currentClassification.isCityworksInspectionClassification) {
                getText(R.string.cityworks_my_inspections)
        } else {
                getText(R.string.cityworks_my_service_requests)
        }
    }

    /**
     * Builds NavigationToolBar
     */
    override fun buildNavigationToolbar(): NavigationToolbar? {
        navigationToolbar = NavigationToolbar(
            title = getText(R.string.title_manage_queries),
            isBackButtonVisible = true,
            onBack = {Navigator.pop()}
        )
        return navigationToolbar
    }

    override fun _buildNode(context: BuildContext): Node {
        rootPane = BorderPane()
        // The toolbar is built here and its node forms the top of the screen; the same instance is
        // also stored in navigationToolbar.
        rootPane.top = buildNavigationToolbar()!!.buildNode(BuildContext())
        queriesListView = JFXListView()
        queriesListView.setBackgroundColor(Colors.white)
        queriesListView.cellFactory = Callback { ManageQueryItemCell() }
        queriesListView.selectionModel = NoSelectionModel()
        // setAll copies the element references, not the models, so later changes made through
        // manageQueriesList reach these rows.
        queriesListView.items.setAll(manageQueriesList)
        queriesListView.verticalGap = 16.0
        rootPane.center = queriesListView
        statusBar = StatusBar()
        // The status bar is created here and torn down in onDestroy.
        statusBar?.onCreate()
        rootPane.bottom = statusBar?.root
        return rootPane
    }

    /**
     * Function used for refreshing the query list.
     *
     * @param clearedWorkActivity: Contains information and caching details of query.
     */
    private fun reloadQueryList(clearedWorkActivity: ManageQueryModel) {
        // Only the first model whose id matches is changed; if no id matches, nothing changes but
        // the refresh still runs.
        manageQueriesList.firstOrNull { it.queryId == clearedWorkActivity.queryId }?.isCached = false
        // Refreshing re-runs updateItem, which rebuilds each row and so disables the clear button
        // for the model that is now not cached.
        queriesListView.refresh()
    }

    @Subscribe()
    fun onSyncProgressEvent(syncProgress: SyncProgressEvent) {
        // A status-bar update happens only for progress events that carry a result.
        if (syncProgress.result != null) {
            statusBar?.updateSyncStatus()
        }
    }

    @Subscribe()
    fun onConfirm(confirmEvent: DialogConfirmEvent<*>) {
        if (confirmEvent.tag == TAG_CLEAR_WORK_ACTIVITIES) {
            // The cell sets its own ManageQueryModel as the dialog arg, so the cast recovers the
            // row that was confirmed.
            val clearedWorkActivity = confirmEvent.arg as ManageQueryModel
            LogUtils.i("onClearWorkActivity notification received")
            // The work activities are cleared first, then the row is marked as not cached, and the
            // snackbar comes last.
            AllActivitySync.clearWorkActivityForQueryId(clearedWorkActivity.queryId)
            reloadQueryList(clearedWorkActivity = clearedWorkActivity)
            CityworksSnackBar.show(rootPane, getText(R.string.work_activity_cleared_successfully), 1)
        }
    }

    override fun onResume() {
        // A destroyed screen returns before registering, so it never subscribes again.
        if (destroyed) return
        super.onResume()
        // The flag skips registration when onResume runs again without an onPause in between.
        if (subscribed.not()) {
            EventBus.getDefault().register(this)
            subscribed = true
        }
        // Redraws the rows on each resume so the buttons match the current isCached values.
        queriesListView.refresh()
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        // Resetting the flag lets the next onResume register again.
        subscribed = false
    }

    override fun onDestroy() {
        // The status bar is destroyed before the screen's own teardown.
        statusBar?.onDestroy()
        super.onDestroy()
    }
}
