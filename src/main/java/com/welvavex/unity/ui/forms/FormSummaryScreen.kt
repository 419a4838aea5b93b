/*
 * Builds a JavaFX form summary view: a header with a score label, a RAG count label, an overall
 * progress percentage and a progress bar, above a single-selection list of per-page rows.
 * _buildNode creates the node tree and keeps it in summaryNode. updateSummary later finds the
 * header controls and the list by their ids through lookup and fills them from a Summary and a
 * FormDetail. _buildNode must therefore run before updateSummary. Selecting a row posts a
 * FormSummaryPageSelectedEvent on the default EventBus carrying a 1-based page position.
 */
package com.welvavex.unity.ui.forms

import com.jfoenix.controls.JFXListView
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.text
import com.welvavex.unity.R
import com.welvavex.unity.data.FormDetail
import com.welvavex.unity.forms.BaseAttributesManager
import com.welvavex.unity.json.formsummary.Summary
import java.text.DecimalFormat
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.SelectionMode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.util.Callback
import org.greenrobot.eventbus.EventBus

class FormSummaryScreen : Screen() {

    /**
     * Set only by _buildNode; reading it earlier, as updateSummary does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var summaryNode: Node

    /**
     * Keeps the built tree so that updateSummary can look up its controls by id instead of holding
     * a field per control.
     */
    override fun _buildNode(context: BuildContext): Node {
        summaryNode = buildSummaryNode()
        return summaryNode
    }

    private fun buildSummaryNode(): Node =
        VBox().apply {
            children.addAll(
                    VBox().apply {
                        styleClass.add("form-summary-page-header-box")
                        prefHeight = 180.0;
                        children.addAll(
                            HBox().apply {
                                alignment = Pos.CENTER
                                children.addAll(
                                    Label().apply {
                                        // Starts empty; updateSummary fills it with the formatted
                                        // score.
                                        id = headerScoreLabelId
                                        text = ""
                                        alignment = Pos.CENTER_LEFT
                                        maxWidth = Double.MAX_VALUE
                                        HBox.setMargin(this, EdgeInsets.only(right = 20.0, left = 30.0))
                                        HBox.setHgrow(this, Priority.ALWAYS)
                                        styleClass.add("form-cell-header")
                                    },
                                    Label().apply {
                                        // updateSummary sets both the count text and an inline
                                        // background colour from the highest-priority RAG entry.
                                        id = headerRagLabelId
                                        text = ""
                                        alignment = Pos.CENTER_RIGHT
                                        HBox.setMargin(this, EdgeInsets.only(right = 20.0, left = 30.0))
                                        styleClass.addAll("form-summary-page-rag-label")
                                    }
                                )
                            },
                            HBox().apply {
                                children.addAll(
                                    Label().apply {
                                        text = "Overall Progress"
                                        alignment = Pos.BASELINE_LEFT
                                        maxWidth = Double.MAX_VALUE
                                        HBox.setMargin(this, EdgeInsets.only(left = 5.0))
                                        HBox.setHgrow(this, Priority.ALWAYS)
                                        styleClass.add("form-summary-page-sub-label")
                                    },
                                    Label().apply {
                                        // Has no text until updateSummary writes a percentage such
                                        // as "37.50%".
                                        id = headerOverallProgressLabelId
                                        alignment = Pos.BASELINE_RIGHT
                                        HBox.setMargin(this, EdgeInsets.only(left = 5.0))
                                        styleClass.add("form-summary-page-header-sub-label")
                                    }
                                )
                            },
                            HBox().apply {
                                children.add(
                                    ProgressBar().apply {
                                        // Starts at 0.0; updateSummary sets a fraction in the
                                        // range 0 to 1.
                                        id = headerProgressBarId
                                        setPrefHeight(15.0)
                                        maxWidth = Double.MAX_VALUE
                                        progress = 0.0
                                        HBox.setHgrow(this, Priority.ALWAYS)
                                    }
                                )
                            }
                        )
                    },
                JFXListView<FormSummaryListPageItem>().apply {
                    id = summaryPageListViewId
                    // Every row is drawn by a new FormSummaryListPageCell.
                    cellFactory = Callback {
                        return@Callback FormSummaryListPageCell()
                    }
                    VBox.setVgrow(this, Priority.ALWAYS)
                    getSelectionModel().selectionModeProperty().set(SelectionMode.SINGLE)
                    setStyle("-fx-border-style: hidden solid hidden hidden; -fx-border-width: 0 1 0 0; -fx-border-color: #BBBBBB")
                    // The new value is null when the selection is cleared, and the let skips that
                    // case. For a non-null value the position comes from indexOf plus one, so
                    // selecting the third row posts 3.
                    getSelectionModel().selectedItemProperty().addListener { _,_, selectedItem ->
                        selectedItem?.let {
                            // Page positions in the event start at 1
                            val selectedPosition = items.indexOf(selectedItem) + 1
                            LogUtils.i("Summary item selected item ${selectedItem} and position ${selectedPosition}")
                            EventBus.getDefault().post(FormSummaryPageSelectedEvent(selectedPosition))
                        }
                    }
                }
            )
        }

    /**
     * Returns without changing anything when formDetail has no pages, even if summary has pages.
     * Each lookup uses as?, so a missing node or one of another type leaves that part unchanged
     * instead of throwing.
     */
    fun updateSummary(summary: Summary, formDetail: FormDetail) {
        val pages = formDetail.pages
        val pageNames = pages.map { it.description }
        LogUtils.i("Summary Instance $summary")
        LogUtils.i("Summary Node - $summaryNode")

        if (pageNames.isEmpty()) {
            return;
        }
        val headerScoreLabel = summaryNode.lookup("#${headerScoreLabelId}") as? Label
        headerScoreLabel?.text = text(R.string.form_summary_score, summary.score)
        // Hides the whole HBox holding the score label, so the RAG count label in the same row is
        // hidden with it.
        headerScoreLabel?.parent?.isVisible = summary.isShowScore
        val headerProgressBar = summaryNode.lookup("#${headerProgressBarId}") as? ProgressBar
        // Percentage of completed questions. For example, 3 of 8 gives 37.5, the bar gets 0.375
        // and the label shows "37.50%". A totalCount of 0 gives 0.0 and avoids dividing by zero.
        val completedProgress = if (summary.totalCount > 0) ((summary.completedCount.toDouble() / summary.totalCount) * 100) else 0.0
        headerProgressBar?.progress = completedProgress/100.0
        headerProgressBar?.isVisible = summary.isShowProgress
        val headerOverallProgressLabel = summaryNode.lookup("#${headerOverallProgressLabelId}") as? Label
        headerOverallProgressLabel?.text = DECIMAL_FORMAT.format(completedProgress) + "%"
        // The parent is the HBox that also holds the "Overall Progress" caption, so the caption
        // and the bar are shown or hidden together.
        headerOverallProgressLabel?.parent?.isVisible = summary.isShowProgress
        val headerRagCountLabel = summaryNode.lookup("#$headerRagLabelId") as? Label
        val categories = summary.categories
        // The RAG label changes only when categories has entries and getRag returns an entry.
        // Otherwise it keeps the text and colour from an earlier call.
        if (!categories.isNullOrEmpty()) {
            val ragSummaries = categories.get("rag")
            val highestPriorityRag = BaseAttributesManager.getRag(ragSummaries)
            if (highestPriorityRag != null) {
                headerRagCountLabel?.text = highestPriorityRag.count.toString()
                headerRagCountLabel?.setStyle("-fx-background-color: " + highestPriorityRag.colour + ";")
            }
        }
        // Rows follow summary.pages, and names are paired with formDetail.pages by position. With
        // 4 page summaries and 3 page names, the fourth row gets an empty name.
        val listItems = summary.pages.mapIndexed { index, pageSummary ->
            val formSummaryItemName = if (index < pageNames.size) pageNames.get(index) else ""
            val formSummaryItemCompletedString =
                text(R.string.form_summary_questions_completed, pageSummary.completedCount, pageSummary.totalCount)
            val formSummaryItemScoreString = text(R.string.form_summary_item_score, pageSummary.score)
            val ragSummaries = pageSummary.categories.get("rag")
            val highestPriorityRag = BaseAttributesManager.getRag(ragSummaries)
            // With no RAG entry for a page, the row gets a white background and an empty count.
            val ragColor = highestPriorityRag?.colour ?: "#ffffff"
            val formItemRagColor: String = "-fx-background-color: $ragColor;"
            val ragCount = highestPriorityRag?.let { "${highestPriorityRag.count}" } ?: ""

            FormSummaryListPageItem(
                formSummaryItemName, formSummaryItemCompletedString,
                formSummaryItemScoreString, ragCount, formItemRagColor,
                pageSummary.isShowProgress, pageSummary.isShowScore
            )
        }

        val summaryListView =
            summaryNode.lookup("#${summaryPageListViewId}") as? JFXListView<FormSummaryListPageItem>

        // setAll replaces every row at once, and refresh makes the cells redraw with the new
        // items.
        summaryListView?.items?.setAll(listItems)
        summaryListView?.refresh()
    }

    /**
     * Carries the 1-based position posted by the list's selection listener.
     */
    data class FormSummaryPageSelectedEvent(val pageIndex: Int = 0)

    /**
     * The ids are stored without '#'. updateSummary adds the prefix when it calls lookup.
     */
    companion object {
        const val headerScoreLabelId = "summary_header_score_label"
        const val headerRagLabelId = "summary_header_rag_label"
        const val headerOverallProgressLabelId = "summary_header_overall_progress_label"
        const val headerProgressBarId = "summary_header_progress_bar"
        const val summaryPageListViewId = "summary_page_list_view"
        /**
         * Always prints two decimal places, for example 37.5 becomes "37.50" and 100.0 becomes
         * "100.00".
         */
        private val DECIMAL_FORMAT = DecimalFormat("0.00")
    }
}
