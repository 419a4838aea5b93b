/*
 * Event naming a selected work order type by id, with optional form extras or an optional list of
 * feature list items. No constructor sets both extras, so the getter for the one not set returns
 * null. The single-argument constructor leaves both null.
 */
package com.welvavex.unity.ui;

import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.forms.FormExtras;

import java.util.List;

public class WorkOrderTypeSelectedEvent {
    private final long workOrderTypeId;
    private final FormExtras formExtras;
    /**
     * Not final because only the list constructor assigns it.
     */
    private List<FeatureListItem> featureListItems;

    public FormExtras getFormExtras() {
        return formExtras;
    }

    public long getWorkOrderTypeId() {
        return workOrderTypeId;
    }

    public WorkOrderTypeSelectedEvent(long workOrderTypeId) {
        this.workOrderTypeId = workOrderTypeId;
        this.formExtras = null;
    }

    public WorkOrderTypeSelectedEvent(long workOrderTypeId, FormExtras formExtras) {
        this.workOrderTypeId = workOrderTypeId;
        this.formExtras = formExtras;
    }

    public WorkOrderTypeSelectedEvent(long workOrderTypeId, List<FeatureListItem> featureListItems) {
        this.workOrderTypeId = workOrderTypeId;
        this.featureListItems = featureListItems;
        this.formExtras = null;
    }

    public List<FeatureListItem> getFeatureListItems() {
        return featureListItems;
    }
}
