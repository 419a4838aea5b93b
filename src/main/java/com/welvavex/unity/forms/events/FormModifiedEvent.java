/*
 * Describes a change to a feature's form: which FeatureDetail changed, which attribute triggered
 * it, whether child domain items changed and whether scripts should run. The shorter constructors
 * fill in defaults: no triggering attribute, no child domain change and scripts on. The full
 * constructor stamps the event with System.nanoTime. Listeners compare that stamp through
 * isModifiedSince and match the feature by id or by reference.
 */
package com.welvavex.unity.forms.events;

import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.model.forms.AttributeDefinition;

public class FormModifiedEvent {
    private final FeatureDetail featureDetail;
    /**
     * Taken from System.nanoTime, so it orders events only within one running JVM and is not
     * wall-clock time.
     */
    private final long modifiedNanos;
    private final AttributeDefinition triggeringAttribute;

    private final boolean childDomainItemsChanged;

    private final boolean runScripts;

    public FormModifiedEvent(FeatureDetail featureDetail) {
        this(featureDetail, null);
    }


    public FormModifiedEvent(FeatureDetail featureDetail, AttributeDefinition triggeringAttribute) {
        this(featureDetail, triggeringAttribute, false);
    }
    
    /**
     * Constructor of FormModifiedEvent that runs scripts.
     *
     * @param featureDetail: FeatureDetail instance
     * @param triggeringAttribute: AttributeDefinition instance
     * @param childDomainItemsChanged: if a child domain has changed.
     */
    public FormModifiedEvent(FeatureDetail featureDetail, AttributeDefinition triggeringAttribute,
        boolean childDomainItemsChanged) {
        this(featureDetail, triggeringAttribute, childDomainItemsChanged, true);
    }

    public FormModifiedEvent(
        FeatureDetail featureDetail,
        AttributeDefinition triggeringAttribute,
        boolean childDomainItemsChanged,
        boolean runScripts) {
        this.featureDetail = featureDetail;
        this.triggeringAttribute = triggeringAttribute;
        this.childDomainItemsChanged = childDomainItemsChanged;
        this.runScripts = runScripts;
        this.modifiedNanos = System.nanoTime();
    }
    
    public boolean isModifiedSince(long nanoTime) {
        // The comparison is strictly greater, so an event stamped at exactly nanoTime does not
        // count as modified since then.
        return modifiedNanos > nanoTime;
    }
    
    public FeatureDetail getFeatureDetail() {
        return featureDetail;
    }
    
    public AttributeDefinition getTriggeringAttribute() {
        return triggeringAttribute;
    }

    public boolean isChildDomainItemsChanged() {
        return childDomainItemsChanged;
    }

    public boolean isSameId(FeatureDetail other) {
        // Returns false when either detail is null, even when both are, unlike isSameInstance,
        // where two nulls match.
        return featureDetail != null && other != null && featureDetail.getId() == other.getId();
    }

    public boolean isSameInstance(FeatureDetail other) {
        return featureDetail == other;
    }

    public boolean isRunScripts() {
        return runScripts;
    }
    
}
