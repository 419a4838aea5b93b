/*
 * Action carrying new emergency and priority count values.
 */
package com.welvavex.experimental.framework.widgets

import com.welvavex.experimental.uniflow.Action

class UpdateCountsAction(
    val emergencyCount: Int,
    val priorityCount: Int
) : Action
