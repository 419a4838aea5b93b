/*
 * Action carrying whether the back button should be visible.
 */
package com.welvavex.experimental.framework.widgets

import com.welvavex.experimental.uniflow.Action

class UpdateBackButtonAction(
    val isBackButtonVisible: Boolean
) : Action
