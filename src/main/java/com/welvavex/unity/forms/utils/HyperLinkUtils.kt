package com.welvavex.unity.forms.utils

import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.unity.UnityApplication
import com.welvavex.unity.forms.attributetype.isReadOnly
import com.welvavex.unity.ui.Navigator
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.Labeled
import javafx.scene.control.TextArea
import javafx.scene.text.TextFlow

object HyperLinkUtils {

    fun TextFlow.renderTextFlowValue(displayText: String) {
        // Clearing first makes repeated calls replace the previous rendering instead of appending
        // to it.
        this@renderTextFlowValue.children.clear()
        if (!containsAnyHyperLink(displayText)) {
            this@renderTextFlowValue.children.add(createCopyableLabel(displayText))
        } else {
            val hyperLinkWords = splitIntoWordsAndHyperlinks(displayText)
            hyperLinkWords.forEach {
                if (it.second) {
                    val hyperLink = Hyperlink(it.first).apply {
                        alignment = Alignment.centerLeft
                        maxWidth = Double.MAX_VALUE
                        isWrapText = true
                        isUnderline = false
                        styleClass.add("form-cell-hyperlink-value")
                        padding = EdgeInsets.only(top = 8.0)
                        // The URL is read from the event source's text at click time rather than
                        // captured here, so it opens whatever the hyperlink shows.
                        onAction = EventHandler<ActionEvent> { actionEvent ->
                            UnityApplication.instance.hostServices
                                .showDocument((actionEvent.source as Hyperlink).text)
                        }
                    }
                    this@renderTextFlowValue.children.add(hyperLink)
                } else {
                    this@renderTextFlowValue.children.add(getLabelField(it.first))
                }
            }
            LogUtils.i("TextFlow Children Counts - ${this@renderTextFlowValue.children.size}")
        }
    }

    fun containsAnyHyperLink(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        return text.contains("https://") || text.contains("http://")
            || text.contains("www.")
    }

    fun splitIntoWordsAndHyperlinks(text: String?): List<Pair<String, Boolean>> {
        val words = mutableListOf<Pair<String, Boolean>>()
        // Null or blank input gives an empty list, so the caller adds no children.
        if (text.isNullOrBlank()) return words
        val lines = text.lines()
        for ((index, line) in lines.withIndex()) {
            // Line break separating this line from the previous one
            if (index >= 1) words.add(Pair("\n", false))
            // Splitting on a single whitespace character means consecutive spaces produce empty
            // words, which are kept as non-link entries.
            val splitWords = line.split("\\s".toRegex())
            for (word in splitWords) {
                if (word.contains("https://") || word.contains("http://") || word.contains("www.")) {
                    words.add(Pair(word, true))
                } else {
                    words.add(Pair(word, false))
                }
            }
        }
        return words
    }

    /**
     * Only Labeled children (labels, hyperlinks) and TextArea children supply text. Each child's
     * text is followed by one space and the result is trimmed, so "a" and "b" as two labels give
     * "a b".
     */
    fun valueFromTextFlow(tf: TextFlow): String {
        val value = StringBuilder()
        tf.children.forEach {
            value.append((it as? Labeled)?.text ?: (it as? TextArea)?.text).append(" ")
        }
        return value.toString().trim()
    }

    private fun getLabelField(labelText: String): Label {
        // Example: with a stage 1280 wide, the max width is 1280-380-260-20 = 620 in read-only
        // mode, otherwise 1280-260-20 = 1000.
        val viewWidth = Navigator.stage.widthProperty().value
        return Label().apply {
            text = labelText
            alignment = Alignment.centerLeft
            maxWidth = if (isReadOnly()) (viewWidth - 380.0 - 260.0 - 20.0)
            else {
                (viewWidth - 260.0 - 20.0)
            }
            isWrapText = true
            styleClass.add("form-cell-value")
            padding = EdgeInsets.only(top = 8.0, bottom = 8.0)
        }
    }
}
