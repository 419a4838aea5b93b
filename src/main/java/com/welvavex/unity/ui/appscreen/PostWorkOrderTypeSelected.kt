package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.WorkOrderTypeSelectedEvent
import org.greenrobot.eventbus.EventBus

/**
 * Function used to post the work order type as a sticky event
 *
 */
internal object PostWorkOrderTypeSelected : (Long) -> Unit {
    override fun invoke(workOrderTypeId: Long) {
        // Sticky, so subscribers registering later still receive the latest selected type.
        EventBus.getDefault().postSticky(WorkOrderTypeSelectedEvent(workOrderTypeId))
    }
}
