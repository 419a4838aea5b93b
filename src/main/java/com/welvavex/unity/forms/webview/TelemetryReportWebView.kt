/*
 * Shows a site's measurement graph in a JavaFX WebView under a black nav bar with back, title,
 * time-range, zoom, measurement-list and reload buttons. loadWebView builds a tokenized graph URL
 * on a background thread from the site id, the stored start and end times and the checked and
 * visible measurement ids, then loads it on the FX thread. After each successful page load a
 * UnityWebInterface object is put on the page's window, and the page calls it to dismiss the
 * progress indicator, report its zoom stack and write visibility, colour and initial selection
 * back into the shared measurements list. _buildNode must run before any button action, since it
 * creates the webView and webEngine that those actions and the bridge use.
 */
package com.welvavex.unity.forms.webview

import com.jfoenix.controls.JFXPopup
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.util.BaseDateUtils
import com.welvavex.common.util.Color
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.R
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.attributetype.TypeTelogMeasurements
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ws.telog.SiteMeasurementViewModel
import com.welvavex.util.android.task.Task
import javafx.beans.value.ChangeListener
import javafx.beans.value.WeakChangeListener
import javafx.concurrent.Worker
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.web.WebEngine
import javafx.scene.web.WebView
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import netscape.javascript.JSObject
import org.joda.time.DateTime

class TelemetryReportWebView(private var siteId: Long?, private var measurements: List<SiteMeasurementViewModel>?) : Screen() {

    /**
     * Both zoom fields are written only by the page through setZooms; zoomStackSize decides
     * whether the zoom button is shown.
     */
    private var currentZoomIndex = 0
    private var zoomStackSize = 0
    private var version = "1.0"

    /**
     * Shared by every instance: when true, each onResume pushes the current measurement selection
     * to the page without reloading it.
     */
    companion object {
        var contextMode = false
    }

    /**
     * Assigned in _buildNode, so a script call or load before the node is built throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var webEngine: WebEngine
    // Held by the screen so that the stage's weak listener lives only as long as this screen.
    private val stageHeightListener = ChangeListener<Number> { source, oldValue, newValue ->
        webView.prefHeight = newValue.toDouble() - 50.0 - 36.0 - 22.0 - 48.0 - 16.0
    }

    /**
     * Global name on the page's window under which the bridge object is installed.
     */
    val WEB_INTERFACE_OBJ_NAME = "UnityWebView"
    // The page holds the bridge object only weakly, so the screen keeps it.
    private val webInterface = UnityWebInterface()
    /**
     * The time window sent with the graph URL; presetOffsetHours is the key looked up in
     * TelemetryReportTimeRangePage.mapOfPresets when the page is refreshed.
     */
    internal var startDateTime: DateTime? = null
    internal var endDateTime: DateTime? = null
    internal var presetOffsetHours = TelemetryReportTimeRangePage.Presets.LAST_24_HOURS

    private val backButton = RaisedButton().apply {
        setPadding(EdgeInsets.all(8.0))
        setGraphic(Icon(Icons.arrow_back, "28", Colors.white))
        HBox.setMargin(this, EdgeInsets.only(8.0))
        setOnAction {
            Navigator.pop()
        }
        managedProperty().bind(visibleProperty())
    }

    private val titleLabel = Label().apply {
        // Read once at construction, so the title does not change if the domain item changes
        // later.
        text = siteExternalId
        setTextColor(this, Colors.white)
        setAlignment(Alignment.center)
        styleClass.add("title")
        HBox.setMargin(this, EdgeInsets.only(8.0))
    }

    private val dateRangeButton = RaisedButton().apply {
        setUnderline(true)
        setTextColor(this, Colors.white)
        setPadding(EdgeInsets.symmetric(8.0, 15.0))

        setOnAction {
            // Reloads only when start or end changed; a changed preset with the same times is
            // stored but waits for the next refresh.
            WebViewDatePickerDialog(startDateTime, endDateTime, presetOffsetHours) { updatedStartDateTime, updatedEndDateTime, updatedPresetOffsetHours ->

                var timeRangeChanged = startDateTime != updatedStartDateTime || endDateTime != updatedEndDateTime
                startDateTime = updatedStartDateTime
                endDateTime = updatedEndDateTime
                presetOffsetHours = updatedPresetOffsetHours
                if (timeRangeChanged) {
                    updateTimeRange()
                }
            }.show()

        }
    }

    private val zoomButton = RaisedButton().apply {
        setTextColor(this, Colors.white)
        setPadding(EdgeInsets.symmetric(8.0, 15.0))
        val view = ImageView(this@TelemetryReportWebView.imageUrl("menu_zoom_normal", "Menu")).apply {
            fitWidth = 20.0
            fitHeight = 20.0
        }
        graphic = view
        // zoomStackSize is still 0 here, so the button starts hidden, and binding managed to
        // visible makes a hidden button take no space in the bar.
        isVisible = zoomStackSize > 0
        managedProperty().bind(visibleProperty())
        setOnAction { event ->
            event.consume()
            // A fresh popup and overflow page are built on every click, anchored above and to the
            // right of the button.
            val popup = JFXPopup()
            val page = ActionOverflowPage(zoomOverflowActions, popup)
            val region = page.buildNode(BuildContext()) as Region
            popup.popupContent = region
            popup.show(this, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, -8.0, 40.0)
        }
    }

    /**
     * Read only inside the zoom button's click handler, so declaring it after that button is fine;
     * each action runs a zoom script on the page's Client object.
     */
    private val zoomOverflowActions = mutableListOf(
            ActionItem(titleId = R.string.reset_zoom, icon = Image(imageUrl("menu_directions_normal", "Menu"))) {
                webEngine.executeScript("javascript:Client.resetZoom()")
            },
            ActionItem(titleId = R.string.last_zoom, icon = Image(imageUrl("menu_directions_normal", "Menu"))) {
                webEngine.executeScript("javascript:Client.undoZoom()")
            },
            ActionItem(titleId = R.string.next_zoom, icon = Image(imageUrl("menu_directions_normal", "Menu"))) {
                webEngine.executeScript("javascript:Client.redoZoom()")
            }
    )

    private val reloadWebPageButton = RaisedButton().apply {
        setTextColor(this, Colors.white)
        setPadding(EdgeInsets.symmetric(8.0, 15.0))

        var view = ImageView(this@TelemetryReportWebView.imageUrl("menu_refresh_normal", "Menu", "")).apply {
            fitWidth = 20.0
            fitHeight = 20.0
        }
        graphic = view
        setOnAction {
            // A refresh re-anchors a preset range to the current time before reloading.
            loadWebView(true)
        }
    }

    private val viewMeasurementsButton = RaisedButton().apply {
        setTextColor(this, Colors.white)
        setPadding(EdgeInsets.symmetric(8.0, 15.0))

        var view = ImageView(this@TelemetryReportWebView.imageUrl("menu_view_measurement", "Menu")).apply {
            fitWidth = 20.0
            fitHeight = 20.0
        }
        graphic = view
        setOnAction {
            Navigator.push(MeasurementListScreen(siteId, measurements))
        }
    }

    /**
     * Recomputed on every read from the global parameter plus "/api/sites/" and the site id;
     * yields an empty string when no matching domain item exists.
     */
    val siteExternalId: String get() {
        var globalParamTelogUrl = ConfigData.getGlobalParameter(null, "TELOG_DHS_TWA_URL")
        var baseUrl = globalParamTelogUrl.`val` + "/api/sites/"
        return DomainItem.findByRelatedIdAndBaseUrl("${siteId}", baseUrl)?.externalId ?: ""
    }

    override fun onResume() {
        // Checked before super.onResume so the graph reflects selections made on
        // MeasurementListScreen.
        if (contextMode) {
            updateMeasurements()
        }
        super.onResume()
    }

    override fun _buildNode(context: BuildContext): Node {
        // Sets the default window first so the time-range button has its text when the bar is
        // built.
        setDateTime()
        var pane = BorderPane()
        pane.top = navBar()
        webView = WebView()
        webEngine = webView.engine
        // leave room for the surrounding bars and padding
        webView.prefHeight = Navigator.stage.height - 50.0 - 36.0 - 22.0 - 48.0 - 16.0
        // The progress indicator stays up until the page calls onPageLoaded on the bridge.
        BaseUiUtils.getInstance().updateOrShowProgress(Platform.getInstance().getString(R.string.custom_field_measurements_loading), Task.TaskProgress(-1), false, false)

        loadWebView(false)
        // A new page gets a new window object, so the bridge is installed again on every
        // successful load, including reloads.
        webEngine.loadWorker.stateProperty().addListener { observable, oldValue, newState ->
            if (newState == Worker.State.SUCCEEDED) {
                var win = webEngine.executeScript("window") as JSObject
                win.setMember(WEB_INTERFACE_OBJ_NAME, webInterface)
            }
        }
        pane.center = webView
        Navigator.stage.heightProperty().addListener(WeakChangeListener(stageHeightListener))

        return pane
    }

    /**
     * The bar is split into halves bound to half its width each: back button and title on the
     * left, action buttons on the right.
     */
    fun navBar(): Node {

        val pane = BorderPane()
        // Min, pref and max are all pinned so the bar stays exactly 48 pixels tall.
        pane.minHeight = 48.0
        pane.prefHeight = 48.0
        pane.maxHeight = 48.0
        pane.setBackgroundColor(Colors.black)
        JFXDepthManager.setDepth(pane, 1)

        val box = HBox()
        box.bindWidths(pane.widthProperty(), 0.5)
        box.alignment = Alignment.centerLeft
        box.spacing = 8.0
        BorderPane.setMargin(box, EdgeInsets.only(0.0))
        box.children.add(backButton)
        box.children.add(titleLabel)
        pane.left = box

        val box1 = HBox()
        box1.bindWidths(pane.widthProperty(), 0.5)
        box1.alignment = Alignment.centerRight
        box1.spacing = 8.0
        BorderPane.setMargin(box1, EdgeInsets.only(right = 0.0))
        pane.right = box1

        var box2 = HBox()
        box2.alignment = Alignment.centerRight
        HBox.setMargin(box2, EdgeInsets.only(right = 8.0))
        box2.children.addAll(dateRangeButton, zoomButton, viewMeasurementsButton, reloadWebPageButton)
        box1.children.add(box2)

        return pane
    }

    private fun setWebViewVersion(version: String) {

        if (this.version != version) {
            this.version = version
        }
    }

    /**
     * Sends the selection as two JavaScript array literals; for example checked ids 3 and 7 with
     * only 7 visible yields Client.updateMeasurements([3,7], [7]), and an empty selection yields
     * [].
     */
    private fun updateMeasurements()
    {
        measurements?.let {
            var selectedMeasurementIds = it.filter { it.checked }.map { it.id }.joinToString(",")
            var visibleMeasurementIds = it.filter { it.visible }.map { it.id }.joinToString(",")
            val updateMeasurementsScript = "javascript:Client.updateMeasurements([" + selectedMeasurementIds + "], [" + visibleMeasurementIds + "])"
            webView.engine.executeScript(updateMeasurementsScript)
        }
    }

    private fun loadWebView(refresh: Boolean) {
        val selectedPresetHours = TelemetryReportTimeRangePage.mapOfPresets[presetOffsetHours]

        // Only a refresh with a non-zero preset moves the window: for a 24-hour preset, end
        // becomes now and start becomes now minus 24 hours, while a preset mapped to 0 keeps the
        // stored start and end.
        if ((refresh) && (selectedPresetHours == null || selectedPresetHours != 0)) {
            endDateTime = DateTime.now()
            startDateTime = endDateTime!!.minusHours(selectedPresetHours!!)
            // Hidden because the new page starts without a zoom history; the page shows it again
            // through setZooms.
            zoomButton.isVisible = false
            updateTimeRangeButton()
        }
        // Copied into locals so the background work uses the window as it stood at call time even
        // if the fields change meanwhile.
        val start = startDateTime
        val end = endDateTime
        (FxPlatform.getInstance() as FxPlatform).background {
            val selectedMeasurementIds = measurements?.filter { it.checked }?.map { it.id }
            val visibleMeasurementIds = measurements?.filter { it.visible }?.map { it.id }

            // If no URL comes back, nothing is loaded and the page is left as it was.
            var tokenizedUrl = TypeTelogMeasurements.getMeasurementGraphUrlWithToken(siteId!!.toInt(), start!!, end!!, selectedMeasurementIds, visibleMeasurementIds)
            tokenizedUrl?.let { url ->
                (FxPlatform.getInstance() as FxPlatform).foreground {
                    LogUtils.i("Loading Measurement Graph")
                    if (refresh) {
                        webView.engine.load("about:blank")
                    }
                    webView.engine.load(url)
                }
            }
        }
    }

    /**
     * Default window is the day ending now, which matches the LAST_24_HOURS preset set on the
     * field.
     */
    private fun setDateTime() {
        var endDate = DateTime.now()
        var startDate = endDate.minusDays(1)

        startDateTime = startDate
        endDateTime = endDate
        updateTimeRangeButton()
    }

    /**
     * Called from the date picker callback after the fields are updated, so the button text and
     * the graph both use the new range.
     */
    internal fun updateTimeRange() {
        updateTimeRangeButton()
        loadWebView(true)
    }

    private fun updateTimeRangeButton(){
        dateRangeButton.setText(Platform.getInstance().getString(R.string.time_range_template,
                BaseDateUtils.getInstance().formatDate(startDateTime?.toDate()),
                BaseDateUtils.getInstance().formatTime(startDateTime?.toDate()),
                BaseDateUtils.getInstance().formatDate(endDateTime?.toDate()),
                BaseDateUtils.getInstance().formatTime(endDateTime?.toDate())))

    }

    fun imageUrl(imageName : String, xcassetName : String, nameSuffix : String = "@2x"): String {
        return "Images/${xcassetName}.xcassets/${imageName}.imageset/${imageName}${nameSuffix}.png"
    }

    /**
     * Bridge whose public methods the page's JavaScript calls; being inner, it writes straight
     * into the screen's fields and buttons.
     */
    inner class UnityWebInterface {

        fun onPageLoaded() {
            LogUtils.i("onPageLoaded")
            BaseUiUtils.getInstance().dismissProgress()
        }

        val platform: String get() = "UnityMobile"

        fun setWebVersion(version: String) {
            LogUtils.i("Web view version: $version")
            setWebViewVersion(version)
        }

        fun setMeasurementVisibility(measurementId: Int, visible: Boolean) {
            // Updates the first measurement with that id and ignores unknown ids; the change is
            // seen by the next loadWebView and by MeasurementListScreen, which share this list.
            this@TelemetryReportWebView.measurements?.filter{ it.id == measurementId }?.firstOrNull()?.let {
                it.visible = visible
            }
        }

        fun setMeasurementColour(measurementId: Int, colour: String) {
            this@TelemetryReportWebView.measurements?.filter{ it.id == measurementId }?.firstOrNull()?.let {
                it.colour = Color.parseColor(colour)
            }
        }

        /**
         * Zoom history size and position as reported by the page; any non-empty history reveals
         * the zoom menu.
         */
        fun setZooms(stackSize: Int, currentIndex: Int){
            zoomStackSize = stackSize
            zoomButton.isVisible = zoomStackSize > 0
            currentZoomIndex = currentIndex
        }

        fun setInitialMeasurementIds(measurementIdsJson: String) {
            // Expects a JSON array of integers with nulls dropped, so "[4,null,9]" marks
            // measurements 4 and 9 checked and visible; others keep their current flags.
            val measurementIds = Json.parseToJsonElement(measurementIdsJson).jsonArray.filter { it !is JsonNull }.map { it.jsonPrimitive.int }
            measurements?.forEach { m ->
                if (measurementIds.contains(m.id)){
                    m.checked = true
                    m.visible = true
                }
            }
        }

        /**
         * Lets page scripts write into the app log.
         */
        fun log(message: String) {
            LogUtils.i(message)
        }
    }
}
