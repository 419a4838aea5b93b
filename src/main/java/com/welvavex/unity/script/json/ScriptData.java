/*
 * Bundles the inputs handed to a script: the current form values, an optional parent form, the
 * form definition, domain and category lookups, the asset, attachments and signatures. It also
 * carries the context of the run: which Trigger fired, which attribute changed, whether the item
 * is new, the action, and the current user and app. Jackson annotations on two fields shape how it
 * is written as JSON. Some setters return this for chaining and others return void, so a chain
 * must stop at a void setter.
 */
package com.welvavex.unity.script.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.model.forms.CategoryValue;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.util.android.AbstractIdentityModelIdKeySerializer;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ScriptData {

    /**
     * Names the event that started a script run; the same enum is stored on
     * OnAttributeChangedScriptResult.
     */
    public enum Trigger {
        PostLoad,
        PreSave,
        AttributeChanged,
        JavascriptAttribute,
        PreAction,
        ChildDomainItemsChanged
    }

    /**
     * JsonInclude ALWAYS makes Jackson write this field even when it is null, overriding any
     * mapper-wide rule that drops null or empty values.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private Map<String, Object> customForm;
    private Map<String, Object> parentForm;
    /**
     * Each list entry maps string keys to a ScriptAttributeDefinition.
     */
    private List<Map<String, ScriptAttributeDefinition>> formDefinition;
    /**
     * Two levels of lookup: an outer string key, then a Serializable key to a DomainValue.
     */
    private Map<String, Map<Serializable, DomainValue>> domains;
    /**
     * Keys are CategoryValue objects, and JSON field names must be text, so the named key
     * serializer decides the text used for each key.
     */
    @JsonSerialize(keyUsing = AbstractIdentityModelIdKeySerializer.class)
    private Map<CategoryValue, CategoryValue> categoryValues;
    private Map<Long, String> categories;
    private Map<String, Object> asset;
    private List<AttachmentData> attachments;
    private List<AttachmentData> signatures;
    private String changedAttribute;
    /**
     * Primitive, so it is false until setCreate is called and always appears as a boolean.
     */
    private boolean create;
    private Trigger trigger;
    /**
     * The ids below are boxed Longs, so an unset value stays null instead of 0.
     */
    private Long triggerActionId;
    private String triggerActionDescription;
    private Long currentUserId;
    private String currentUserDisplayName;
    private Long currentAppId;
    private Long linkedDomainItemInternalId;

    public Map<String, Object> getCustomForm() {
        return customForm;
    }

    /**
     * Returns void, unlike setParentForm, so it cannot be chained.
     */
    public void setCustomForm(Map<String, Object> customForm) {
        this.customForm = customForm;
    }

    public Map<String, Object> getParentForm() {
        return parentForm;
    }

    public ScriptData setParentForm(Map<String, Object> parentForm) {
        this.parentForm = parentForm;
        return this;
    }

    public List<Map<String, ScriptAttributeDefinition>> getFormDefinition() {
        return formDefinition;
    }

    public void setFormDefinition(List<Map<String, ScriptAttributeDefinition>> formDefinition) {
        this.formDefinition = formDefinition;
    }

    public Map<String, Map<Serializable, DomainValue>> getDomains() {
        return domains;
    }

    public void setDomains(Map<String, Map<Serializable, DomainValue>> domains) {
        this.domains = domains;
    }

    public Map<CategoryValue, CategoryValue> getCategoryValues() {
        return categoryValues;
    }

    public void setCategoryValues(Map<CategoryValue, CategoryValue> categoryValues) {
        this.categoryValues = categoryValues;
    }

    public Map<Long, String> getCategories() {
        return categories;
    }

    public void setCategories(Map<Long, String> categories) {
        this.categories = categories;
    }

    public Map<String, Object> getAsset() {
        return asset;
    }

    public void setAsset(Map<String, Object> asset) {
        this.asset = asset;
    }

    public List<AttachmentData> getAttachments() {
        return attachments;
    }

    public ScriptData setAttachments(List<AttachmentData> attachments) {
        this.attachments = attachments;
        return this;
    }

    public List<AttachmentData> getSignatures() {
        return signatures;
    }

    public ScriptData setSignatures(List<AttachmentData> signatures) {
        this.signatures = signatures;
        return this;
    }

    public String getChangedAttribute() {
        return changedAttribute;
    }

    public ScriptData setChangedAttribute(String changedAttribute) {
        this.changedAttribute = changedAttribute;
        return this;
    }

    public boolean isCreate() {
        return create;
    }

    public ScriptData setCreate(boolean create) {
        this.create = create;
        return this;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public ScriptData setTrigger(Trigger trigger) {
        this.trigger = trigger;
        return this;
    }

    public Long getTriggerActionId() {
        return triggerActionId;
    }

    public ScriptData setTriggerActionId(Long triggerActionId) {
        this.triggerActionId = triggerActionId;
        return this;
    }

    public String getTriggerActionDescription() {
        return triggerActionDescription;
    }

    public ScriptData setTriggerActionDescription(String triggerActionDescription) {
        this.triggerActionDescription = triggerActionDescription;
        return this;
    }

    public Long getCurrentUserId() {
        return currentUserId;
    }

    public ScriptData setCurrentUserId(Long currentUserId) {
        this.currentUserId = currentUserId;
        return this;
    }

    public Long getCurrentAppId() {
        return currentAppId;
    }

    public ScriptData setCurrentAppId(Long currentAppId) {
        this.currentAppId = currentAppId;
        return this;
    }

    public String getCurrentUserDisplayName() {
        return currentUserDisplayName;
    }

    public ScriptData setCurrentUserDisplayName(String currentUserDisplayName) {
        this.currentUserDisplayName = currentUserDisplayName;
        return this;
    }

    public Long getLinkedDomainItemInternalId() {
        return linkedDomainItemInternalId;
    }

    /**
     * Returns void, so a setter chain must not end here if the object is needed afterwards.
     */
    public void setLinkedDomainItemInternalId(Long linkedDomainItemInternalId) {
        this.linkedDomainItemInternalId = linkedDomainItemInternalId;
    }
}
