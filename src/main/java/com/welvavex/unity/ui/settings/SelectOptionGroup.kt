/*
 * Action carrying the index of the option group the user selected.
 */
package com.welvavex.unity.ui.settings

import com.welvavex.experimental.uniflow.Action

class SelectOptionGroup(
        val optionGroup: Int
) : Action
