package com.welvavex.unity.forms.events;

import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.db.work.BaseDomainItem;

/**
 * Posted when a form was saved, with the status it was saved in and the form page that was showing.
 */
public class FormSavedEvent extends FormModifiedEvent {
    private final BaseDomainItem.Status status;
    private int index;

    public FormSavedEvent(FeatureDetail featureDetail, BaseDomainItem.Status status) {
        super(featureDetail);
        this.status = status;
    }

    public BaseDomainItem.Status getStatus() {
        return status;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
