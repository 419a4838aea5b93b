package com.welvavex.unity.util;

import com.welvavex.unity.State;
import com.welvavex.unity.data.AssetDetail;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.DomainItemDetail;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FormDetail;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;

import java.util.List;

/**
 * Helper for determining the user Id a { @link FeatureDetail} item is assigned to.
 */
public class UserIdHelper {

    /**
     * @param item The { @link FeatureDetail} must be a { @link DomainItemDetail}, { @link AssetDetail} or { @link FormDetail}
     * @return the user id for the provided { @link FeatureDetail} item.
     */
    public static Long getAssignedToUserId(FeatureDetail item) {
        // Null when the item is none of the three types or no assignee is found.
        Long actionAssignedToId = null;
        if (item instanceof DomainItemDetail) {
            DomainItemDetail domainItem = (DomainItemDetail) item;
            // For TELOG_SITE and TELOG_RTU sources the current user is the assignee, not the
            // stored one.
            if (ConfigData.getWorkOrderTypeSource(domainItem.getWorkOrderTypeId()).equals(BaseDomainItem.DomainItemSource.TELOG_SITE)
                    || ConfigData.getWorkOrderTypeSource(domainItem.getWorkOrderTypeId()).equals(BaseDomainItem.DomainItemSource.TELOG_RTU)) {
                //For TELOG work items, Set the Assignee as the current user.
                actionAssignedToId = State.getInstance().getCurrentUserId();
            } else {
                actionAssignedToId = domainItem.getAssignedToUserId();
            }
        } else if (item instanceof AssetDetail) {
            // get the parent work order
            List<DomainItem> parents = DomainItem.findParents(item.getId());
            // Only the first parent is used; a DRAFT parent gives null.
            if (!parents.isEmpty() && parents.get(0).getStatus() != BaseDomainItem.Status.DRAFT) {
                actionAssignedToId = parents.get(0).getAssignedToUserId();
            }
        } else if (item instanceof FormDetail) {
            FormDetail form = (FormDetail) item;
            // A form takes the assignee of its linked work order.
            actionAssignedToId = getAssignedToUserId(form.getLinkedWorkOrderId());
        }

        return actionAssignedToId;
    }

    /**
     * @param domainItemId the domain item Id to use to find the assigned to userId.
     * @return the assigned to userId for the provided domain item Id.
     */
    public static Long getAssignedToUserId(long domainItemId) {
        DomainItem workOrder = WorkData.queryWorkOrder(domainItemId);
        // A null or -1 assignee both mean none. The first parent's assignee is used instead and
        // may also be null or -1. With no parent, the original value is returned.
        if (workOrder != null && (workOrder.getAssignedToUserId() == null || (workOrder.getAssignedToUserId().longValue() == -1L))) {
            // no assignee, use the parent work order instead
            List<DomainItem> parents = DomainItem.findParents(workOrder.getId());
            if (!parents.isEmpty()) {
                workOrder = parents.get(0);
            }
        }
        return (workOrder != null ? workOrder.getAssignedToUserId() : null);
    }
}
