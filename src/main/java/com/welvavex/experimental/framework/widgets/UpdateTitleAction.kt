/*
 * Action carrying the new title text to apply.
 */
package com.welvavex.experimental.framework.widgets

import com.welvavex.experimental.uniflow.Action

class UpdateTitleAction(
    val title: String
) : Action
