/*
 * Supplies the JavaFX desktop behaviour for the shared form workflow in BaseFormHelper. It
 * resolves asset details by matching cached geodatabase feature tables to map layers and running a
 * map-feature detail task. It also opens form screens and form list dialogs, and launches external
 * processes. For the WACHS_CONTROLLER process type, a one-shot focus listener on the stage waits
 * until the application regains focus. It then picks up the newest result text file written since
 * launch, copies it and a rendered chart PNG into attachment files, and posts a sticky
 * WachsTorqChartModifiedEvent carrying those attachments and initial form values;
 * lastExternalProcessLaunchTime links the launch step to the focus step.
 */
package com.welvavex.unity.forms

import android.widget.Toast
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.Geodatabase
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable
import com.esri.core.geometry.SpatialReference
import com.google.common.collect.LinkedListMultimap
import com.google.common.collect.ListMultimap
import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialogLayout
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.util.FileUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.AssetDetail
import com.welvavex.unity.data.AssetListItem
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.FormDefinitionListItem
import com.welvavex.unity.data.FormListItem
import com.welvavex.unity.db.config.FormDefinitionData
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.forms.events.ReloadFormListEvent
import com.welvavex.unity.forms.events.WachsTorqChartModifiedEvent
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.map.MapFeatureDetailAsyncTask
import com.welvavex.unity.map.MapFeatureTaskResult
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.forms.FormListDialog
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.login.StageController
import com.welvavex.unity.util.MediaUtils
import com.welvavex.unity.ws.SyncInProgressException
import com.welvavex.unity.ws.SyncManager
import com.welvavex.util.FxUiUtils
import com.welvavex.util.ProgressView
import com.welvavex.util.android.FileErrorCode
import com.welvavex.util.arcgis.FxGeodatabaseWrapper
import com.welvavex.util.arcgis.GeodatabaseCache
import com.welvavex.util.arcgis.GeodatabaseTableWrapper
import java.io.File
import java.io.IOException
import java.util.Date
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.scene.control.Label
import javafx.stage.Modality
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.StringEscapeUtils
import org.greenrobot.eventbus.EventBus

/**
 * Screen-based implementation of BaseFormHelper; the companion object holds the form-deletion
 * confirmation, which can be called without an instance.
 */
class FxFormHelper : BaseFormHelper<Screen>() {

    /**
     * Works in three passes: collect the geodatabases for each distinct service URL, group the
     * asset items by MapLayer, then map each layer to the matching feature tables; these are
     * handed to MapFeatureDetailAsyncTask and its features go to getAssetDetails. An empty item
     * list returns result untouched before any cache lookup.
     */
    protected override fun getAssetDetailsFromGeodatabase(
        result: List<AssetDetail>,
        assetListItems: List<AssetListItem>,
        moduleId: Long
    ): List<AssetDetail> {
        if (assetListItems.isEmpty()) return result

        val geodatabaseMap = LinkedListMultimap.create<String, FxGeodatabaseWrapper>()
        for (assetListItem in assetListItems) {
            val featureInfo = assetListItem.featureInfo
            val mapLayer = featureInfo.getMapLayer()
            val serviceUrl = mapLayer.serviceUrl

            // A URL is only marked as seen once putAll has stored geodatabases for it, so a URL
            // with no cached geodatabase is looked up and logged again for every later item on
            // that service.
            if (geodatabaseMap.containsKey(serviceUrl)) continue

            val geodatabases: Collection<FxGeodatabaseWrapper> =
                GeodatabaseCache.getInstance<Geodatabase, GeodatabaseFeatureTable, Feature, FxGeodatabaseWrapper>().getWrapped(serviceUrl)
            if (!geodatabases.isEmpty()) {
                // Feature tables are loaded here, before the per-layer lookups below call
                // getTableByLayerIndex on these wrappers.
                GeodatabaseCache.getInstance<Geodatabase, GeodatabaseFeatureTable, Feature, FxGeodatabaseWrapper>().loadGeoDatabaseFeatureTables(serviceUrl)
                geodatabaseMap.putAll(serviceUrl, geodatabases)
            } else {
                LogUtils.e("Unable to find geodatabase for URL: " + serviceUrl)
            }
        }

        // Groups the items by layer; for example items on layers A, A and B give {A: [first,
        // second], B: [third]}, and each group is later matched against that layer's tables.
        val assetListItemMap = HashMap<MapLayer, MutableList<AssetListItem>>()
        for (assetListItem in assetListItems) {
            val featureInfo = assetListItem.featureInfo
            val mapLayer = featureInfo.getMapLayer()
            val list = assetListItemMap.getOrPut(mapLayer) { ArrayList() }
            list.add(assetListItem)
        }

        val geodatabaseFeatureTableMap: ListMultimap<MapLayer, GeodatabaseTableWrapper<*, *>> =
            LinkedListMultimap.create()
        for (mapLayer in assetListItemMap.keys) {
            val serviceUrl = mapLayer.serviceUrl
            // A Guava multimap returns an empty collection, not null, for an absent key, so
            // services that found no geodatabase land in the isEmpty branch.
            val geodatabases = geodatabaseMap[serviceUrl]
            if (geodatabases.isEmpty()) {
                LogUtils.e("Geodatabases for " + serviceUrl + " were not initialised")
                continue
            }

            // layerIndex must be set for every layer reaching this point, or the non-null
            // assertion throws. Each geodatabase for the service adds at most one table, so two
            // geodatabases that both hold this layer index give the layer two table entries.
            val layerId: Int = mapLayer.layerIndex!!
            for (wrapper in geodatabases) {
                val tableWrapper: GeodatabaseTableWrapper<*, *>? = wrapper.getTableByLayerIndex(layerId.toLong())
                if (tableWrapper == null) {
                    LogUtils.e(
                        "Cannot find geodatabase table layer " + layerId + " for " + mapLayer + " on service " + serviceUrl
                    )
                } else {
                    geodatabaseFeatureTableMap.put(mapLayer, tableWrapper)
                }
            }
        }

        // Indexing element 0 is safe because the empty case returned early; the first item's
        // spatial reference is applied to the whole task.
        val spatialReference: SpatialReference? = assetListItems[0].geometry.spatialReference
        // The grouped map is cast to lists of FeatureListItem so the task can accept the
        // AssetListItem lists directly.
        val task = MapFeatureDetailAsyncTask<Any, Any, Any>(
            assetListItemMap as Map<MapLayer, List<FeatureListItem>>, geodatabaseFeatureTableMap, spatialReference, moduleId
        )
        // Runs the task on the calling thread, so this method blocks until the feature details are
        // read.
        val mapFeatureTaskResult = task.runSynchronously() as MapFeatureTaskResult

        val features = ArrayList(mapFeatureTaskResult.getFeatures())

        // The features are copied into a new ArrayList before getAssetDetails combines them with
        // the grouped items into the result.
        return getAssetDetails(result, assetListItemMap, features)
    }

    override fun launchEditDomainItem(
        workOrderId: Long,
        delegate: FormActionManagerDelegate,
        status: BaseDomainItem.Status
    ) {
        LogUtils.w("FxFormHelper.launchEditDomainItem not implemented")

        // Clears the points held by the global location listener; getInstance(false) must return
        // an instance here or the non-null assertion throws.
        FxGlobalLocationListener.getInstance(false)!!.clearCapturedPoints()
    }

    override fun launchEditFormScreen(
        domainItemId: Long,
        formDefinition: FormDefinitionData,
        singleFormOnly: Boolean,
        isCreate: Boolean,
        extras: FormExtras?,
        delegate: FormActionManagerDelegate?
    ) {
        // The manager is fully configured before AssetDetailScreen is constructed with it, since
        // the screen receives it only through the constructor.
        val manager = FxFormManager()
        manager.setSingleFormOnly(singleFormOnly)
        manager.setFormDefinitionId(formDefinition.id)
        manager.setCreate(isCreate)
        manager.setDelegate(delegate)
        manager.domainItemId = domainItemId
        manager.extras = extras

        val assetDetailScreen = AssetDetailScreen(manager)
        // Pushing onto the Navigator shows the screen; captured location points are then cleared
        // just as in launchEditDomainItem.
        Navigator.push(assetDetailScreen as Screen)

        FxGlobalLocationListener.getInstance(false)!!.clearCapturedPoints()
    }

    override fun showFormListItems(
        title: String,
        formDefinitionListItems: Array<FormDefinitionListItem>,
        targetId: Long
    ) {
        // Spreads the array into a list for FormListDialog.
        FormListDialog.show(title, listOf(*formDefinitionListItems), targetId)
    }

    /**
     * Runs in GlobalScope so the caller returns at once; any IOException, including a non-zero
     * exit code, is reported through an error dialog instead of being thrown to the caller.
     */
    override fun launchExternalProcess(command: String, type: String) {
        GlobalScope.launch {
            try {
                // Recorded first, because the focus listener uses it both as the
                // start-of-operation time and as the lower bound on the result file's modification
                // time.
                lastExternalProcessLaunchTime = Date().time

                LogUtils.e("Attempting to launch the external process")

                // Wait briefly while a progress alert is still showing without a progress view
                if (ProgressView.getInstance() == null && ProgressView.getAlert() != null && ProgressView.getAlert().isShowing) {
                    // This is a single 500 ms pause, not a poll; the launch goes ahead whether or
                    // not the alert has closed.
                    delay(500L)
                }

                // escapeJava adds Java escapes, such as a backslash before each quote or
                // backslash, to the command before it is placed inside the shell command line.
                val commandEscaped = StringEscapeUtils.escapeJava(command)

                withContext(Dispatchers.IO) {
                    if ("WACHS_CONTROLLER" == type) {
                        // The focus listener is registered on the UI thread before the process
                        // starts, so the focus change back to this window after the external
                        // program closes can be observed.
                        Platform.getInstance().foreground(true) { addDetechWachsControllerReturnFocusListener() }
                    }

                    LogUtils.i("Executing the the command: " + commandEscaped)
                    // macOS runs the command through open and Windows through cmd /c with the
                    // command in quotes; on any other platform process is null, which becomes exit
                    // code -1 below and ends in the error dialog.
                    val process = if (Platform.isMacOS())
                        Runtime.getRuntime().exec("open $commandEscaped")
                    else if (Platform.isWindows()) Runtime.getRuntime()
                        .exec("cmd /c \"" + commandEscaped + "\"")
                    else null

                    // waitFor blocks the IO dispatcher until the process ends; a non-zero code is
                    // turned into an IOException so it takes the same path as a failed exec.
                    val exitCode = process?.waitFor() ?: -1
                    if (exitCode != 0) {
                        throw IOException("Running external process exited with code: " + exitCode)
                    }
                    LogUtils.i("External process was successfully executed")
                }
            } catch (e: IOException) {
                LogUtils.e("Launching External Process failed!", e)
                // The dialog names the Wachs Controller for that type and otherwise shows the raw
                // command.
                val processName = if ("WACHS_CONTROLLER" == type) "Wachs Controller" else command

                FxUiUtils.getInstance()
                    .show(DialogArgs<Any>("Error", "Failed to launch $processName").setError(true))
            }
        }
    }



    /**
     * Adds a focus listener that, on the first regain of stage focus, turns the newest Wachs
     * Controller result file into attachments and initial form values and posts them as a sticky
     * WachsTorqChartModifiedEvent.
     */
    private fun addDetechWachsControllerReturnFocusListener() {
        LogUtils.i(
            "Adding focus property listener to detect return to Unity Mobile from external Wachs Contoller process."
        )

        // The classification is read once, when the listener is added, so a change of
        // classification while the external process runs does not affect which value keys are
        // used.
        val currentClassificationId = State.getInstance().getCurrentClassificationId()
        val classification = DomainItemClassification.findById(false, currentClassificationId)
        val isInspectionClassification =
            if (classification == null) false else classification.isCityworksInspectionClassification()

        Navigator.stage.focusedProperty().addListener(object : ChangeListener<Boolean> {
            override fun changed(
                observable: ObservableValue<out Boolean>,
                oldValue: Boolean,
                newValue: Boolean
            ) {
                // Only the false-to-true transition counts, and the listener removes itself first,
                // so the handling runs once per launch even when a step below returns early.
                if (!oldValue && newValue) {
                    LogUtils.i("Success: Unity regained focus after launching the external Wachs Controller process.")
                    Navigator.stage.focusedProperty().removeListener(this)

                    val startOfOperation = Date(lastExternalProcessLaunchTime)
                    val endOfOperation = Date()

                    val wachsResultFile = findWachsControllerResultFile(
                        lastExternalProcessLaunchTime
                    )

                    // With no fresh result file, a sticky event with null extras is still posted,
                    // so there is always an event for this launch.
                    if (wachsResultFile.isEmpty()) {
                        LogUtils.i("Error: Wachs Controller result file was not found.")
                        EventBus.getDefault().postSticky(WachsTorqChartModifiedEvent(null))
                    } else {
                        LogUtils.i("Success: Wachs Controller result file has been found.")

                        // make sure it doesn't already exist
                        val targetTextFile = MediaUtils.newAttachmentFilename(
                            MediaUtils.getAttachmentType(wachsResultFile[0]),
                            wachsResultFile[0].extension,
                            null
                        )
                        // The copy happens only when the generated target name is free; if a file
                        // is already there, the copy is skipped and that existing file is still
                        // attached below.
                        if (!targetTextFile.exists()) {
                            val result = FileUtils.getInstance()
                                .copyFile(wachsResultFile[0], targetTextFile, true, null, null)

                            // A failed copy shows a toast and returns without posting any event.
                            if (result != FileErrorCode.SUCCESS) {
                                LogUtils.i(
                                    "Error: Unable to copy Wachs Controller result file: " + wachsResultFile[0] + " : " + result
                                )

                                val fxPlatform = (Platform.getInstance() as FxPlatform)
                                fxPlatform.showToast(R.string.failed_to_add_attachment, Toast.LENGTH_LONG)

                                return
                            } else LogUtils.i("Success: Copied Wachs Controller result file.")
                        } else {
                            LogUtils.i("Error: Wachs Controller target file location was not found.")
                        }

                        // The converter is given the path of the source result file in the temp
                        // directory, not the copied attachment.
                        var wachsOutputLines: String = wachsResultFile[0].absolutePath

                        val chartPlotModel = ExternalProcessUtils.convertWachsOutputToChartModel(wachsOutputLines)

                        // A null model means the output could not be converted; an error dialog is
                        // shown and no event is posted.
                        if (chartPlotModel != null) {
                            val targetGraphicFile = MediaUtils.newAttachmentFilename(
                                "photo",
                                "png",
                                null
                            )

                            val result =
                                ExternalProcessUtils.plotWachsTorqueChart(chartPlotModel, targetGraphicFile, false)

                            // Both the success code and the file's existence are required; either
                            // failure shows a toast and stops without an event.
                            if (!targetGraphicFile.exists() || result != FileErrorCode.SUCCESS) {
                                LogUtils.i("Error: Unable to create Wachs Controller chart file: " + targetGraphicFile + " : " + result)

                                val fxPlatform = (Platform.getInstance() as FxPlatform)
                                fxPlatform.showToast(R.string.failed_to_add_attachment, Toast.LENGTH_LONG)

                                return
                            } else {
                                LogUtils.i("Success: Created Wachs Controller chart file: " + targetGraphicFile + ".")

                                val attachments = ArrayList<AttachmentData>()
                                // The chart image is always attached; its first argument,
                                // Long.MIN_VALUE + 1, differs from the Long.MIN_VALUE used for the
                                // text attachment.
                                val torqChartGraphicAttachment = AttachmentData(
                                    Long.MIN_VALUE + 1,
                                    null,
                                    Long.MIN_VALUE,
                                    targetGraphicFile.name,
                                    MediaUtils.getContentTypeForAttachment(targetGraphicFile),
                                    targetGraphicFile.length(),
                                    targetGraphicFile.absolutePath,
                                    null,
                                    AttachmentData.SyncStatus.UNSYNCED
                                )

                                attachments.add(torqChartGraphicAttachment)
                                // The value keys depend on the classification: inspection keys
                                // carry an "ob_" prefix and store the number of turns as a Double,
                                // the others use toInt(). Any missing chart value defaults to
                                // zero.
                                val initialValues: MutableMap<String, Any?>

                                // The raw result text is attached only for inspection
                                // classifications.
                                if (isInspectionClassification) {
                                    val torqChartTextAttachment = AttachmentData(
                                        Long.MIN_VALUE,
                                        null,
                                        Long.MIN_VALUE,
                                        targetTextFile.name,
                                        MediaUtils.getContentTypeForAttachment(targetTextFile),
                                        targetTextFile.length(),
                                        targetTextFile.absolutePath,
                                        null,
                                        AttachmentData.SyncStatus.UNSYNCED
                                    )

                                    attachments.add(torqChartTextAttachment)

                                    initialValues = mutableMapOf(
                                        "ob_datetime_start_of_operation" to startOfOperation,
                                        "ob_datetime_end_of_operation" to endOfOperation,
                                        "ob_main_valve_max_torque_lbft" to (chartPlotModel.maxTorqueValue
                                            ?.toDouble() ?: 0.0),
                                        "ob_main_valve_final_torque_lbft" to (chartPlotModel.finalTorqueValue
                                            ?.toDouble() ?: 0.0),
                                        "ob_main_valve__number_of_turns" to (chartPlotModel.numberOfTurns
                                            ?.toDouble() ?: 0.0)
                                    )
                                } else {
                                    initialValues = mutableMapOf(
                                        "datetime_start_of_operation" to startOfOperation,
                                        "datetime_end_of_operation" to endOfOperation,
                                        "main_valve_max_torque_lbft" to (chartPlotModel.maxTorqueValue
                                            ?.toDouble() ?: 0.0),
                                        "main_valve_final_torque_lbft" to (chartPlotModel.finalTorqueValue
                                            ?.toDouble() ?: 0.0),
                                        "main_valve__number_of_turns" to (chartPlotModel.numberOfTurns
                                            ?.toInt() ?: 0)
                                    )
                                }

                                LogUtils.i("")
                                LogUtils.i("------ WACHS CONTROLLER VALUES ------")
                                initialValues.forEach { value -> LogUtils.i(value.key + " = " + value.value) }
                                LogUtils.i("------")
                                LogUtils.i("")

                                // These two flags are added after the values are logged, so they
                                // never appear in the log block above.
                                if (!isInspectionClassification) {
                                    initialValues.put("is_valve_accessible_", true)
                                    initialValues.put("main_valve_exercised_", true)
                                }

                                // Posted sticky so that a subscriber registering after this point,
                                // such as a form screen opened later, still receives the extras.
                                EventBus.getDefault().postSticky(
                                    WachsTorqChartModifiedEvent(
                                        FormExtras(
                                            attachments,
                                            initialValues as Map<String, Any>
                                        )
                                    )
                                )
                            }
                        } else {
                            LogUtils.i("Error: Converting Wachs output to chart model has failed.")

                            FxUiUtils.getInstance().show(
                                DialogArgs<Any>(
                                    "Error",
                                    Platform.getInstance()
                                        .getString(R.string.wachs_unable_to_process_error)
                                )
                                    .setError(true)
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * Resolves to AppData/Local/Temp under the user.home system property, the folder searched for
     * the result file.
     */
    private val wachsControllerResultDirectory: String
        get() {
            val userHome = System.getProperty("user.home")
            return "$userHome/AppData/Local/Temp"
        }

    /**
     * Returns a list with at most one file: the result file at the fixed path if it is a regular
     * file named trqchart.txt in any letter case and modified at or after the launch time. For
     * example, with a launch at 1000 ms and a file modified at 900 ms, the list is empty, so a
     * result from an earlier run is ignored.
     */
    private fun findWachsControllerResultFile(externalProcessLaunchTime: Long): List<File> {
        var path = wachsControllerResultDirectory + "/trqchart.txt"

        if (Platform.isWindows()) {
            // Converts the separators to backslashes on Windows before the path is logged and
            // opened.
            path = path.replace("/", "\\")
        }

        LogUtils.i("Wachs Controller result file search path: $path")

        // Walking a plain file yields just that file, so the filter and sort act on one candidate
        // at most.
        return File(path)
            .walkTopDown()
            .maxDepth(1)
            .filter { it.isFile && it.nameWithoutExtension.lowercase() == "trqchart" && it.extension.lowercase() == "txt" && it.lastModified() >= externalProcessLaunchTime }
            .sortedByDescending { it.lastModified() }
            .take(1)
            .toList()
    }

    companion object {
        /**
         * Shows an application-modal delete confirmation only when the form definition allows data
         * deletion; otherwise nothing is shown and the callback never runs.
         */
        fun confirmDeleteForm(
            formListItem: FormListItem,
            callback: Runnable?
        ) {
            if (formListItem.getFormDefinition().isDataDeletable) {
                val deleteText = Platform.getInstance().getString(R.string.form_menu_delete)
                val cancelText = Platform.getInstance().getString(R.string.cancel)
                val titleString =
                    Platform.getInstance().getString(R.string.form_delete_confirm_title)
                val messageString = Platform.getInstance().getString(
                    R.string.form_delete_confirm,
                    formListItem.displayText
                )

                // The alert is built inside foreground(true) so the JavaFX controls are created on
                // the UI thread.
                Platform.getInstance().foreground(true) {
                    val stageController = StageController.getInstance()
                    val alert: JFXAlert<Void> = stageController.createAlert() as JFXAlert<Void>
                    alert.setAnimation(JFXAlertAnimation.CENTER_ANIMATION)

                    val alertPositiveAction = JFXButton(deleteText)
                    // The alert closes whether or not deletion succeeds, but the callback runs
                    // only when markForDelete returned true.
                    alertPositiveAction.setOnAction { event: ActionEvent? ->
                        val deleted = markForDelete(formListItem)
                        alert.hideWithAnimation()
                        if (deleted) callback?.run()
                    }

                    val cancelAction = JFXButton(cancelText)
                    cancelAction.setOnAction { event: ActionEvent? -> alert.hideWithAnimation() }

                    val layout = JFXDialogLayout()
                    layout.getActions().add(alertPositiveAction)
                    layout.getActions().add(cancelAction)

                    layout.setBody(Label(messageString))

                    layout.setHeading(Label(titleString))

                    alert.setAnimation(JFXAlertAnimation.CENTER_ANIMATION)
                    alert.setContent(layout)
                    // Application modality blocks input to the other windows until Delete or
                    // Cancel hides the alert.
                    alert.initModality(Modality.APPLICATION_MODAL)
                    alert.show()
                }
            }
        }

        /**
         * Marks the form deleted inside syncSafeOperation and posts a sticky ReloadFormListEvent
         * so form lists reload; the lambda returns null as the block's value. When a sync is
         * running, SyncInProgressException is caught, a toast asks the user to wait, and false is
         * returned, so the caller's callback is skipped.
         */
        private fun markForDelete(formListItem: FormListItem): Boolean {
            try {
                SyncManager.getInstance().syncSafeOperation(true) {
                    FormData.markForDelete(
                        formListItem.id,
                        formListItem.formDefinition.id,
                        formListItem.workOrderId,
                        formListItem.serverId
                    )
                    EventBus.getDefault().postSticky(ReloadFormListEvent())
                    null
                }
                return true
            } catch (e: SyncInProgressException) {
                LogUtils.v("Sync in progress, not allowing form deletion.")
                Platform.getInstance().showToast(R.string.sync_in_progress_please_wait, Toast.LENGTH_SHORT)
                return false
            }
        }
    }
}
