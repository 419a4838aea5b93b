/*
 * Immutable page-summary row: display strings that are empty by default, and flags for showing
 * progress and score that are on by default.
 */
package com.welvavex.unity.ui.forms

class FormSummaryListPageItem(
    val pageName: String = "",
    val questionsCompleted: String = "",
    val score: String = "",
    val ragValue: String = "",
    val ragColorStyle: String = "",
    val isShowProgress: Boolean = true,
    val isShowScore: Boolean = true
)
