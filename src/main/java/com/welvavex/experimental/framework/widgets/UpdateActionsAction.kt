/*
 * Action carrying the main and overflow action item lists to apply.
 */
package com.welvavex.experimental.framework.widgets

import com.welvavex.experimental.uniflow.Action

class UpdateActionsAction(
    val actions: List<ActionItem>,
    val overflowActions: List<ActionItem>
) : Action
