/*
 * Applies the selected action's target status to each work order checked for group action in the
 * screen's domain item list. The whole job runs as a sync-safe operation: statuses are updated
 * inside one work order table transaction, then each updated id is marked modified and announced
 * with a sticky event, and finally the group selection is cleared.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.WorkOrdersUpdatedEvent
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.config.ActionData
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.unity.forms.utils.DomainItemSelectionModel
import com.welvavex.unity.ui.domainitems.DomainItemDisplayItem
import com.welvavex.unity.ws.SyncManager
import java.util.Date
import org.greenrobot.eventbus.EventBus

internal class BulkActionSelectedHandler(private val screen: BaseMapScreen) : (ActionData) -> Unit {
    override fun invoke(action: ActionData) {
        LogUtils.i("Selected action: ${action.description} as Bulk Action to perform")
        SyncManager.getInstance().syncSafeOperation(true) {

            val updatedItems = mutableListOf<DomainItemDisplayItem>()
            WorkOrderTable.TABLE.callInTransaction(false) {

                (screen.domainItemsPage!!.listView.selectionModel as DomainItemSelectionModel<DomainItemDisplayItem>).groupActionIndices.forEach { index ->
                    val item = screen.domainItemsPage!!.listView.items[index] as DomainItemDisplayItem

                    // Each status change is stamped with the current time and the current user id.
                    var updateOk = WorkData.updateWorkOrderStatus(item.id, action.toStatusId, Date(), State.getInstance().currentUserId)
                    // A failed update throws out of the transaction block, so the loop stops
                    // before later items and the events below are not posted.
                    if (!updateOk) {
                        throw Exception("Error updating work order with ID: ${item.id} to status ID: ${action.toStatusId}")
                    }

                    updatedItems.add(item)
                }
            }
            // Events are sent only after the transaction block returns, so listeners hear about
            // items only once every update has succeeded.
            updatedItems.forEach { item ->
                State.getInstance().addModifiedWorkOrderId(item.id)
                EventBus.getDefault().postSticky(WorkOrdersUpdatedEvent(item.id))
            }
            (screen.domainItemsPage!!.listView.selectionModel as DomainItemSelectionModel<DomainItemDisplayItem>).clearGroupActionSelection()
        }
    }
}
