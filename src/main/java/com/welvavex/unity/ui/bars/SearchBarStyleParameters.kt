/*
 * Holds the look of a search bar, with a background color, prompt and cancel texts read from
 * string resources through Platform, and a blue-background flag; every field can be reassigned
 * after creation.
 */
package com.welvavex.unity.ui.bars

import com.welvavex.common.Platform
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.ui.Color
import com.welvavex.unity.R

data class SearchBarStyleParameters(
        var searchViewBackgroundColor: Color = Colors.welvavexModusBlue,
        var searchPromptText: String? = Platform.getInstance().getString(R.string.search_hint),
        var cancelButtonText: String? = Platform.getInstance().getString(R.string.cancel),
        var cancelButtonTextColor: Color = Colors.white,
        var isBackgroundBlue: Boolean = true
)
