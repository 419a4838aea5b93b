/*
 * Builds a JavaFX panel that lists a site's measurements under a search bar, a
 * diagnostic-measurements switch and a summary label. The data comes either as the list passed in
 * (context mode) or from a background load by site id, and then runs through two filters in order.
 * searchMeasurements rebuilds filteredMeasurements from measurementViewModels using the search
 * text, and filterDiagnosticMeasurements then hides class 9 entries unless the stored preference
 * allows them. Cells write their checkbox and eye-toggle state back into the view models, and each
 * change recomputes the summary. The panel's preferred height follows the stage height, minus
 * fixed bar heights and sometimes the asset screen's header.
 */
package com.welvavex.unity.ui.telog

import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXToggleButton
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.util.PrefUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.forms.attributetype.FxTypeViewDomainItems
import com.welvavex.unity.forms.attributetype.TypeTelogMeasurements
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.forms.webview.TelemetryReportWebView
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.bars.SearchBar
import com.welvavex.unity.ui.bars.SearchBarStyleParameters
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ws.telog.SiteMeasurementViewModel
import javafx.beans.value.ChangeListener
import javafx.beans.value.WeakChangeListener
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ToggleButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.util.Callback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In context mode the given measurementViewModels are shown as they are and siteId is only passed
 * to the report view. Otherwise siteId must be non-null, because the loaded list replaces
 * measurementViewModels.
 */
class TelogMeasurementsList(
        val siteId: Long?,
        var measurementViewModels: List<SiteMeasurementViewModel>? = null,
        val contextMode: Boolean = false
) {

    lateinit var root: BorderPane
    private var measurementsSummaryLabel: Label
    var listView: JFXListView<SiteMeasurementViewModel>
    private val searchBar: SearchBar
    private val showDiagnosticMeasurementsButton: JFXToggleButton
    private val showDiagnosticMeasurementsBox: HBox
    private val stageHeightListener: ChangeListener<Number>
    /**
     * Stays null until the first search. filterDiagnosticMeasurements then falls back to the full
     * measurementViewModels list.
     */
    private var filteredMeasurements: MutableList<SiteMeasurementViewModel>? = null

    /**
     * An empty filterText means no text filter, so searchMeasurements shows every model.
     */
    private var filterText = ""
    init {
        root = BorderPane()

        val header = VBox()
        // On a text change the search runs first and the diagnostic filter second. The search
        // rebuilds the list from all models, and the diagnostic filter then removes class 9
        // entries from that result when the preference is off. The view button pops the navigator
        // in context mode and otherwise pushes a report for this site and its current models.
        searchBar = SearchBar(
                { },
                { text -> filterText = text; searchMeasurements(); filterDiagnosticMeasurements() },
                {
                    (com.welvavex.common.Platform.getInstance()).foreground {
                        // The report view reads this shared static flag, so it is set before
                        // navigating in either branch.
                        if (contextMode) {
                            TelemetryReportWebView.contextMode = true
                            Navigator.pop()
                        } else {
                            TelemetryReportWebView.contextMode = false
                            Navigator.push(TelemetryReportWebView(siteId, measurementViewModels))
                        }
                    }
                },
                SearchBarStyleParameters(
                        Colors.white,
                        Platform.getInstance().getString(R.string.search_measurements),
                        Platform.getInstance().getString(R.string.button_view),
                        Colors.blue[700],
                        false
                )
        )

        showDiagnosticMeasurementsBox = HBox().also {
            it.spacing = 10.0
            it.padding = Insets(15.0, 20.0, 5.0, 10.0)
            it.alignment = Pos.BASELINE_LEFT
        }
        val showDiagnosticMeasurementsText = Label().also {
            it.text = Platform.getInstance().getString(R.string.show_diagnostic_measurements)
            it.style = "-fx-font-size: 16.0px;\n" +
                    "-fx-text-fill: #616161;"
        }
        showDiagnosticMeasurementsButton = JFXToggleButton().also {
            // The preference is saved before filtering because filterDiagnosticMeasurements reads
            // the stored preference, not the button's state.
            it.selectedProperty().addListener { _, _, newValue ->
                PrefUtils.getLocalInstance().setBooleanPref(State.UserSpecificPrefs.pk_telog_show_diagnostic_measurements.name, newValue)
                filterDiagnosticMeasurements()
            }
        }
        showDiagnosticMeasurementsBox.children.addAll(showDiagnosticMeasurementsText, showDiagnosticMeasurementsButton)

        measurementsSummaryLabel = Label().also { label ->
            label.prefHeight = 20.0
            label.padding = EdgeInsets.all(8.0)
            label.styleClass.add("form-page-cell-text")
        }
        header.children.addAll(searchBar.root, showDiagnosticMeasurementsBox, measurementsSummaryLabel)
        root.top = header

        listView = JFXListView<SiteMeasurementViewModel>().also { list ->
            list.style = "-fx-background-insets: 0; -fx-padding: 0px;"
            list.padding = EdgeInsets.all(0.0)
            list.verticalGap = 16.0
            // Rows cannot be selected. Clicks are handled by each MeasurementCell instead.
            list.selectionModel = NoSelectionModel()
            list.prefHeightProperty().bind(root.heightProperty())
            list.placeholder = Label((com.welvavex.common.Platform.getInstance() as FxPlatform).getString(R.string.no_measurements_found))
            list.cellFactory = Callback { MeasurementCell() }
            list.scrollTo(0)
        }
        root.center = listView

        // Loading runs in a coroutine off the UI thread, and widget updates return to the Main
        // dispatcher. Setting the switch from the preference fires its listener only if the value
        // changes, so the explicit filter call fills the list even when it does not.
        GlobalScope.launch {
            measurementViewModels = if (contextMode) measurementViewModels else SiteMeasurementViewModel.loadMeasurements(siteId!!)
            withContext(Dispatchers.Main) {
                showDiagnosticMeasurementsButton.isSelected = PrefUtils.getLocalInstance().getBooleanPref(State.UserSpecificPrefs.pk_telog_show_diagnostic_measurements.name, false)
                filterDiagnosticMeasurements()
            }
        }

        //set height to be full screen, so the list can be scrollable
        val currentScreen: Screen? = Navigator.visibleScreen()
        var assetDetailScreen: AssetDetailScreen? = null
        if (currentScreen is AssetDetailScreen) {
            assetDetailScreen = currentScreen
        }
        var headerHeight = 0.0
        if (assetDetailScreen != null) {
            // Measures the asset screen's top header. In full-screen mode the top of the inner
            // centre BorderPane is used when present, and the outer header height is kept
            // otherwise.
            headerHeight = (assetDetailScreen.borderPane?.top as BorderPane).height

            if (assetDetailScreen.fullScreen) {
                headerHeight = ((assetDetailScreen.borderPane?.center as BorderPane).top as? BorderPane)?.height ?: headerHeight
            }
        }

        // Subtracts three fixed bar heights of 48, 52 and 48. For example, an 800 px stage gives
        // 652, and a read-only asset screen with a 100 px header gives 552.
        var newHeight = Navigator.stage.height - 48.0 - 52.0 - 48.0
        if ( assetDetailScreen != null && assetDetailScreen.isReadOnly) {
            newHeight -= headerHeight
        }
        root.prefHeight = newHeight
        // On resize headerHeight is subtracted only when read-only, using the value measured once at
        // construction. The stage holds the listener weakly and this list holds it, so a list no
        // longer in use leaves no listener on the stage.
        stageHeightListener = ChangeListener { _, _, newValue ->
            root.prefHeight = newValue.toDouble() - 48.0 - 52.0 - 48.0 - (if (assetDetailScreen?.isReadOnly == true) headerHeight else 0.0)
        }
        Navigator.stage.heightProperty().addListener(WeakChangeListener(stageHeightListener))
    }

    /**
     * Copies all models and keeps those whose title or subtitle contains the text, ignoring case,
     * so "flow" matches "Flow rate". Then it shows the result and refreshes the summary. With a
     * null model list the view gets null and the summary is computed from null.
     */
    private fun searchMeasurements() {
        filteredMeasurements = measurementViewModels?.toMutableList()
        if (filterText.isNotEmpty())
            filteredMeasurements = filteredMeasurements?.filter {
                it.title.contains(filterText, ignoreCase = true) ||
                        it.subtitle.contains(filterText, ignoreCase = true)
            }?.toMutableList()
        listView.items.setAll(filteredMeasurements)
        updateSummary(filteredMeasurements)
    }

    /**
     * With the preference on, a fresh search shows every match, diagnostics included. With it off,
     * the last search result is reused (or all models if no search has run yet), and class 9 is
     * removed. If both lists are null, nothing changes.
     */
    internal fun filterDiagnosticMeasurements() {
        if (PrefUtils.getLocalInstance().getBooleanPref(State.UserSpecificPrefs.pk_telog_show_diagnostic_measurements.name, false)) {
            searchMeasurements()
        } else {
            filteredMeasurements = filteredMeasurements ?: measurementViewModels as MutableList<SiteMeasurementViewModel>?
            // class 9 holds the diagnostic measurements
            filteredMeasurements?.filter { it.classId != 9 }?.let { visibleMeasurements ->
                listView.items.setAll(visibleMeasurements)
                updateSummary(visibleMeasurements)
            }
        }
    }

    /**
     * The summary text comes from TypeTelogMeasurements and is set through runLater so the label
     * changes on the FX thread. The search bar's cancel button shows only when the given list is
     * non-empty.
     */
    internal fun updateSummary(filteredMeasurements: List<SiteMeasurementViewModel>?) {
        javafx.application.Platform.runLater {
            measurementsSummaryLabel.text = TypeTelogMeasurements.updateSummary(filteredMeasurements)
        }
        searchBar.toggleCancelButton(filteredMeasurements?.isNotEmpty() == true)
    }

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@2x"): String {
        return "Images/${xcassetName}.xcassets/${this}.imageset/${this}${nameSuffix}.png"
    }

    /**
     * One row showing a checkbox, a colour swatch, the title and subtitle, and a visibility
     * toggle. The rows are rebuilt on every updateItem call.
     */
    inner class MeasurementCell : JFXListCell<SiteMeasurementViewModel>() {
        var lastItem: SiteMeasurementViewModel? = null
        var checkBox: JFXCheckBox? = null

        override fun updateItem(measurementViewModel: SiteMeasurementViewModel?, empty: Boolean) {
            // Reinstalled on every update. A click anywhere in the row flips the checkbox, copies
            // its state to the model and recomputes the summary over every item in the list, not
            // just checked ones.
            super.setOnMouseClicked {
                checkBox?.isSelected = !(checkBox?.isSelected ?: true)
                measurementViewModel?.checked = checkBox?.isSelected!!
                updateSummary(listView.items)
            }
            // Keeps the previous graphic across super.updateItem so a non-empty row still has it
            // until the new view is assigned at the end.
            val node = graphic
            super.updateItem(measurementViewModel, empty)
            if (!empty) {
                graphic = node
                text = null
            } else if (empty || measurementViewModel == null) {
                lastItem = null
                checkBox = null
                if (graphic is FxTypeViewDomainItems.RelatedDomainItemView)
                    (graphic as FxTypeViewDomainItems.RelatedDomainItemView).screen.onPause()
                return
            }
            val view = BorderPane()
            view.styleClass.add("form-cell-with-bottom-border")
            view.padding = EdgeInsets.symmetric(8.0, 4.0)
            val leftPane = BorderPane().also { pane ->
                checkBox = JFXCheckBox().also {
                    it.padding = EdgeInsets.all(10.0)
                    it.isSelected = measurementViewModel?.checked!!
                    // Checking or unchecking sets both checked and visible, so unchecking a row
                    // also hides its measurement.
                    it.selectedProperty().addListener { _, _, newValue ->
                        measurementViewModel.checked = newValue
                        measurementViewModel.visible = newValue
                    }
                    // Consuming the click stops the row's own handler from flipping the checkbox a
                    // second time.
                    it.setOnMouseClicked { mouseEvent ->
                        mouseEvent.consume()
                        updateSummary(listView.items)
                    }
                }
                pane.left = checkBox
                val colorSwatch = Circle().also {
                    it.radius = 10.0
                    val color = measurementViewModel?.colour!!
                    // Keeps only the low 24 bits as RGB. For example, a colour of 0xFF336699
                    // becomes "#336699".
                    it.fill = Color.web(String.format("#%06X", 0xFFFFFF and color))
                    pane.padding = EdgeInsets.all(10.0)
                    BorderPane.setAlignment(it, Pos.CENTER)
                    // The swatch and the eye toggle are shown and take layout space only in
                    // context mode.
                    it.isVisible = contextMode
                    it.isManaged = contextMode
                }
                pane.right = colorSwatch

            }
            view.left = leftPane

            val textPane = BorderPane().also { pane ->
                pane.top = Label(measurementViewModel?.title)
                pane.bottom = Label(measurementViewModel?.subtitle)
                pane.padding = EdgeInsets.all(10.0)
            }
            view.center = textPane

            val rightPane = ToggleButton().also { toggleButton ->
                toggleButton.padding = EdgeInsets.all(10.0)
                toggleButton.style = "-fx-background-color: white;"
                toggleButton.graphic = if (measurementViewModel?.visible!!) Icon(Icons.visibility, "22", Colors.blue) else Icon(Icons.visibility_off, "22", Colors.grey)
                toggleButton.isSelected = measurementViewModel.visible
                toggleButton.isVisible = contextMode
                toggleButton.isManaged = contextMode
                // Updates the icon and the model's visibility. Unlike the checkbox paths, it
                // recomputes the summary over all models rather than the items currently listed.
                toggleButton.selectedProperty().addListener { _, _, visible ->
                    toggleButton.graphic = if (visible) Icon(Icons.visibility, "22", Colors.blue) else Icon(Icons.visibility_off, "22", Colors.grey)
                    measurementViewModel.visible = visible
                    updateSummary(measurementViewModels)
                }
            }
            view.right = rightPane
            graphic = view
        }
    }
}
