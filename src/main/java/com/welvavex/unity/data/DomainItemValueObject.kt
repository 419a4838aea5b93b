/*
 * Flattens one DomainItemListItem into display strings and a child count, all held in a single
 * shared object. set clears the public fields, stores the item and looks up its work order type
 * and status in ConfigData. It then fills each field through the private make helpers, which read
 * those stored lookups, so the lookups must be done first. Because the object is a singleton, each
 * set call overwrites the values from the previous call, and callers should read the fields right
 * after set returns. A null item leaves every field empty or zero.
 */
package com.welvavex.unity.data

import com.welvavex.common.util.BaseDateUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.db.config.WorkOrderStatusData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.work.BaseDomainItem

object DomainItemValueObject {

    /**
     * Display values that clear resets and set fills. Each one is empty, or zero, when its source
     * value is missing.
     */
    var name: String = ""
    var type: String = ""
    var status: String = ""
    var childCount: Int = 0
    var date: String = ""
    var user: String = ""
    var address: String = ""

    /**
     * The item from the last non-null set call, with its resolved type and status. The make
     * helpers read these instead of taking parameters.
     */
    private var workOrder: DomainItemListItem? = null
    private var workOrderType: WorkOrderTypeData? = null
    private var workOrderStatus: WorkOrderStatusData? = null

    fun set(workOrder: DomainItemListItem?): DomainItemValueObject {
        // Clearing first means a null item cannot leave behind values from the previous call.
        clear()
        if (workOrder == null) {
            return this
        }
        this.workOrder = workOrder
        workOrderType = ConfigData.getWorkOrderType(workOrder.workOrderTypeId)
        workOrderStatus = ConfigData.workOrderStatuses[workOrder.getWorkOrderStatusId()]
        name = makeName()
        type = makeType()
        status = makeStatus()
        childCount = makeChildCount()
        date = makeDate()
        user = makeUser()
        address = makeAddress()
        return this
    }

    private fun clear() {
        name = ""
        type = ""
        status = ""
        childCount = 0
        date = ""
        user = ""
        address = ""
    }

    private fun makeName(): String {
        if (workOrder != null) {
            if (workOrder!!.displayText != null) {
                return workOrder!!.displayText!!
            }
        }
        return ""
    }

    private fun makeType(): String {
        if (workOrderType != null) {
            if (workOrderType!!.description != null) {
                if (workOrder != null) {
                    // TELOG_SITE types take their name from the item's typeName entry instead of
                    // the configured description, and show empty when that entry is absent. This
                    // branch is only reached when the type has a description.
                    if (ConfigData.getWorkOrderTypeSource(workOrder!!.workOrderTypeId) == BaseDomainItem.DomainItemSource.TELOG_SITE) {
                        return if (workOrder!!.domainItem.get("typeName") != null) {
                            workOrder!!.domainItem.get("typeName") as String
                        } else {
                            ""
                        }
                    }
                }
                return workOrderType!!.description!!
            }
        }
        return ""
    }

    private fun makeStatus(): String {
        var statusDescription = ""
        // Cityworks activities look up their status by the item's raw status value, in a domain
        // table chosen by Cityworks source. When no entry matches, the configured status
        // description is used instead.
        if (ConfigData.getWorkOrderTypeSource(workOrder!!.workOrderTypeId) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
            val statusId = workOrder!!.domainItem["status"].toString()
            val workOrderTypeSource = CityworksConfig.getWorkOrderTypeSource(workOrder!!.getWorkOrderTypeId())
            val domainKey = if (workOrderTypeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER) {
                "city_works_workorder_status"
            } else {
                "city_works_inspection_status"
            }
            val domainValue = ConfigData.domainValues[domainKey]!![statusId]
            if (domainValue != null) {
                statusDescription = domainValue.description!!
                return statusDescription
            }
        }

        if (workOrderStatus != null) {
            if (workOrderStatus!!.description != null) {
                statusDescription = workOrderStatus!!.description!!
                return statusDescription
            }
        }
        return statusDescription
    }

    private fun makeChildCount(): Int {
        var count = 0
        // Sums every related item count, so counts of 2 and 3 give 5. A null map gives 0.
        if (workOrder!!.domainItem.getRelatedItemCounts() != null) {
            for (value in workOrder!!.domainItem.getRelatedItemCounts()!!.values) {
                count += value
            }
        }
        return count
    }

    private fun makeDate(): String {
        if (workOrder != null) {
            if (workOrder!!.projectedStartDate != null) {
                return BaseDateUtils.getInstance().formatDate(workOrder!!.projectedStartDate!!)
            }
        }
        return ""
    }

    private fun makeUser(): String {
        if (workOrder != null) {
            if (workOrder!!.assignedToUser != null) {
                // An item assigned to the current user shows an empty user, so only other
                // assignees are named.
                if (workOrder!!.assignedToUserId != null) {
                    val workOrderContractorId = workOrder!!.assignedToUserId
                    val currentUserContractorId = State.getInstance().currentUserId
                    if (workOrderContractorId != null) {
                        if (workOrderContractorId == currentUserContractorId) {
                            return ""
                        }
                    }
                }
                return workOrder!!.assignedToUser!!
            }
        }
        return ""
    }

    private fun makeAddress(): String {
        if (workOrder != null) {
            if (workOrder!!.addressText != null) {
                return workOrder!!.addressText!!
            }
        }
        return ""
    }

}
