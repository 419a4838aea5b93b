/*
 * Tallies domain items as priority, non-priority and new, plus separate counts for several special
 * classifications, with one display colour for priority items. makeDomainItemCounts builds a tally
 * from a list by looking up each item's work order type and classification. Items in a special
 * classification only increase that type's count. All other items are split into priority or
 * non-priority when their status is relevant, and are also counted as new when flagged. add merges
 * one tally into another, which AppCounts and DomainItemClassificationCounts use to build their
 * totals.
 */
package com.welvavex.unity;

import com.welvavex.common.util.Color;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.BaseDomainItemListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.unity.ui.DomainItemListManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DomainItemCounts {
    private int priorityCount;
    private int nonPriorityCount;
    /**
     * Counted independently of priority, so an item can be both new and priority; it is not part
     * of getTotalCount.
     */
    private int newCount;
    private int telogSiteCount;
    private int leakAlertCount;
    /**
     * Null when no highlighted priority item supplied a colour.
     */
    private Integer priorityColour;
    private int telogRTUCount;
    private int cityworksInspectionCount;
    private int cityworksWorkOrderCount;
    private int cityworksServiceRequestCount;

    /**
     * The remaining counts rely on Java's default of zero, and the colour stays null.
     */
    public DomainItemCounts() {
        this.priorityCount = 0;
        this.nonPriorityCount = 0;
    }

    /**
     * The special classification counts stay zero.
     */
    public DomainItemCounts(int priorityCount, int nonPriorityCount, int newCount, Integer priorityColour) {
        this.priorityCount = priorityCount;
        this.nonPriorityCount = nonPriorityCount;
        this.newCount = newCount;
        this.priorityColour = priorityColour;
    }

    /**
     * Parameter names differ from field names: telogCount fills telogSiteCount and inspectionCount
     * fills cityworksInspectionCount. The colour comes eighth, between the inspection count and
     * the work order count.
     */
    public DomainItemCounts(int priorityCount, int nonPriorityCount, int newCount, int telogCount, int telogRTUCount, int leakAlertCount, int inspectionCount, Integer priorityColour, int cityworksWorkorderCount, int cityworksServiceRequestCount) {
        this.priorityCount = priorityCount;
        this.nonPriorityCount = nonPriorityCount;
        this.newCount = newCount;
        this.telogSiteCount = telogCount;
        this.telogRTUCount = telogRTUCount;
        this.leakAlertCount = leakAlertCount;
        this.cityworksInspectionCount = inspectionCount;
        this.priorityColour = priorityColour;
        this.cityworksWorkOrderCount = cityworksWorkorderCount;
        this.cityworksServiceRequestCount = cityworksServiceRequestCount;
    }

    /**
     * Includes only priority and non-priority items, e.g. 3 priority, 5 non-priority and 2 telog
     * sites give 8.
     */
    public int getTotalCount() {
        return priorityCount + nonPriorityCount;

    }

    public int getPriorityCount() {
        return priorityCount;
    }

    public void setPriorityCount(int priorityCount) {
        this.priorityCount = priorityCount;
    }

    public int getTelogSiteCount() {
        return telogSiteCount;
    }

    /**
     * Returns this so setters can be chained.
     */
    public DomainItemCounts setTelogSiteCount(int telogSiteCount) {
        this.telogSiteCount = telogSiteCount;
        return this;
    }

    public int getLeakAlertCount() {
        return leakAlertCount;
    }

    public int getTelogRTUCount() {
        return telogRTUCount;
    }

    public DomainItemCounts setLeakAlertCount(int leakAlertCount) {
        this.leakAlertCount = leakAlertCount;
        return this;
    }

    /**
     * Sums every count, but the colour is overwritten by the other tally's colour, so adding a
     * tally whose colour is null clears a colour set earlier.
     */
    public void add(DomainItemCounts counts) {
        this.priorityCount += counts.getPriorityCount();
        this.nonPriorityCount += counts.getNonPriorityCount();
        this.newCount += counts.getNewCount();
        this.telogSiteCount += counts.getTelogSiteCount();
        this.telogRTUCount += counts.getTelogRTUCount();
        this.leakAlertCount += counts.getLeakAlertCount();
        this.priorityColour = counts.getPriorityColour();
        this.cityworksInspectionCount += counts.getCityworksInspectionCount();
        this.cityworksWorkOrderCount += counts.getCityworksWorkOrderCount();
        this.cityworksServiceRequestCount += counts.getCityworksServiceRequestCount();
    }

    public int getNonPriorityCount() {
        return nonPriorityCount;
    }

    public void setNonPriorityCount(int nonPriorityCount) {
        this.nonPriorityCount = nonPriorityCount;
    }

    public int getNewCount() {
        return newCount;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public Integer getPriorityColour() {
        return priorityColour;
    }

    public DomainItemCounts setPriorityColour(Integer priorityColour) {
        this.priorityColour = priorityColour;
        return this;
    }

    public int getCityworksInspectionCount() {
        return cityworksInspectionCount;
    }

    public void setCityworksInspectionCount(int cityworksInspectionCount) {
        this.cityworksInspectionCount = cityworksInspectionCount;
    }

    public int getCityworksWorkOrderCount() {
        return cityworksWorkOrderCount;
    }

    public int getCityworksServiceRequestCount() {
        return cityworksServiceRequestCount;
    }

    public void setCityworksWorkOrderCount(int cityworksWorkOrderCount) {
        this.cityworksWorkOrderCount = cityworksWorkOrderCount;
    }

    public void setCityworksServiceRequestCount(int cityworksServiceRequestCount) {
        this.cityworksServiceRequestCount = cityworksServiceRequestCount;
    }

    /**
     * Example: a telog site item, a new highlighted item, a plain item and a new item with an
     * irrelevant status give telog 1, priority 1, non-priority 1, new 2 and total 2.
     */
    public static <T extends BaseDomainItemListItem> DomainItemCounts makeDomainItemCounts(List<T> workOrders) {
        int priorityCount = 0;
        int nonPriorityCount = 0;
        int newCount = 0;
        int telogCount = 0;
        int leakAlertCount = 0;
        int telogRTUCount = 0;
        int inspectionCount = 0;
        int cityworksWorkorderCount = 0;
        int cityworksServiceRequestCount = 0;
        DomainValue priority;
        Integer priorityColour = null;
        for (BaseDomainItemListItem domainItemListItem : workOrders) {
            // Items with no known work order type or classification skip the special checks and
            // are counted as ordinary items.
            WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(domainItemListItem.getWorkOrderTypeId());
            if (workOrderTypeData != null) {
                DomainItemClassification classification = DomainItemClassification.get(workOrderTypeData.getDomainItemClassificationId());
                if (classification != null) {
                    // The first matching special classification wins, and continue skips the
                    // priority and new counting for that item.
                    if (classification.isTelogSiteClassification()) {
                        telogCount++;
                        continue;
                    } else if (classification.isTelogRTUClassification()) {
                        telogRTUCount++;
                        continue;
                    } else if (classification.isLeakAlertClassification()) {
                        leakAlertCount++;
                        continue;
                    } else if (classification.isCityworksInspectionClassification()) {
                        inspectionCount++;
                        continue;
                    } else if (classification.isCityworksWorkOrderClassification()) {
                        cityworksWorkorderCount++;
                        continue;
                    } else if (classification.isCityworksServiceRequestClassification()) {
                        cityworksServiceRequestCount++;
                        continue;
                    }
                }
            }
            // Items whose status is not relevant add to neither priority count but can still be
            // counted as new.
            if (ConfigData.isFieldRelevant(domainItemListItem.getWorkOrderStatusId())) {
                priority = domainItemListItem.getWorkOrderPriority();
                // A missing priority or category counts as non-priority.
                if (priority != null && priority.getCategoryValue() != null && priority.getCategoryValue().isHighlight()) {
                    priorityCount++;
                    // Only the first highlighted item's parsable colour is kept.
                    if (priorityColour == null) {
                        priorityColour = DomainItemListManager.getPriorityTextAndColor(priority).b;
                    }
                } else {
                    nonPriorityCount++;
                }
            }
            if (domainItemListItem.isNew()) {
                newCount++;
            }
        }

        return new DomainItemCounts(priorityCount, nonPriorityCount, newCount, telogCount,telogRTUCount, leakAlertCount, inspectionCount, priorityColour, cityworksWorkorderCount, cityworksServiceRequestCount);
    }

    /**
     * Returns the parsed colour of the first configured priority that is highlighted and has a
     * colour string. Returns null if no priority qualifies or if parsing fails.
     */
    public static Integer makePriorityColor() {
        // The priority map must be configured; a null map would throw when the loop starts.
        Map<Serializable, DomainValue> priorities = ConfigData.domainValues.get("work_order_priority");
        String priorityColorString = null;
        Integer priorityColor = null;
        // Which priority counts as first depends on the map's iteration order.
        outerloop : for (DomainValue priority : priorities.values()) {
            if (priority.getCategoryValue() != null && priority.getCategoryValue().isHighlight() && priority.getCategoryValue().getColour() != null) {
                priorityColorString = priority.getCategoryValue().getColour();
                break outerloop;
            }
        }
        if (priorityColorString != null) {
            try {
                priorityColor = Color.parseColor(priorityColorString);
            } catch (Exception e) {
                LogUtils.e("Failed to parse colour for priority: " + priorityColorString);
            }
        }
        return priorityColor;
    }
}
