/*
 * Holds the metadata of one attachment as a plain JSON value: name, global ID, content type, size,
 * sync status, description and the IDs of the record and form definition it relates to. Setters
 * return the same instance, so several can be chained when building one. The type reports an
 * unknown JSON data type, and its validation accepts any content.
 */
package com.welvavex.unity.json.work;

import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;

/**
 * Implements IJsonObject directly instead of extending a JsonObject base, so it inherits no base
 * validation and no ignore rules.
 */
public class AvailableAttachmentJson implements IJsonObject {
    private String name;
    private String globalId;
    private String contentType;
    private long size;
    private long relatedId;
    private long relatedFormDefinitionId;
    private long relatedInternalAndroidId;
    private int syncStatus;
    private String description;

    public String getName() {
        return name;
    }

    /**
     * Returns this so calls such as new AvailableAttachmentJson().setName(n).setSize(s) can be
     * chained; every other setter except setDescription works the same way.
     */
    public AvailableAttachmentJson setName(String name) {
        this.name = name;
        return this;
    }

    public String getGlobalId() {
        return globalId;
    }

    public AvailableAttachmentJson setGlobalId(String globalId) {
        this.globalId = globalId;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public AvailableAttachmentJson setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public long getSize() {
        return size;
    }

    public AvailableAttachmentJson setSize(long size) {
        this.size = size;
        return this;
    }

    public long getRelatedId() {
        return relatedId;
    }

    public AvailableAttachmentJson setRelatedId(long relatedId) {
        this.relatedId = relatedId;
        return this;
    }

    public long getRelatedFormDefinitionId() {
        return relatedFormDefinitionId;
    }

    public AvailableAttachmentJson setRelatedFormDefinitionId(long relatedFormDefinitionId) {
        this.relatedFormDefinitionId = relatedFormDefinitionId;
        return this;
    }

    public long getRelatedInternalAndroidId() {
        return relatedInternalAndroidId;
    }

    public AvailableAttachmentJson setRelatedInternalAndroidId(long relatedInternalAndroidId) {
        this.relatedInternalAndroidId = relatedInternalAndroidId;
        return this;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public AvailableAttachmentJson setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
        return this;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns void, unlike the other setters, so it must be called as a separate statement and not
     * inside a chain.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "AvailableAttachmentJson{" +
                "name='" + name + '\'' +
                ", globalId='" + globalId + '\'' +
                ", contentType='" + contentType + '\'' +
                ", size=" + size +
                ", relatedId=" + relatedId +
                ", relatedFormDefinitionId=" + relatedFormDefinitionId +
                ", relatedInternalAndroidId=" + relatedInternalAndroidId +
                ", syncStatus=" + syncStatus +
                '}';
    }

    /**
     * Reports UNKNOWN, so the object carries no specific data type.
     */
    public JsonDataType getJsonDataType() {
        return JsonDataType.UNKNOWN;
    }

    /**
     * Performs no checks, so validate never throws for this class whatever its fields hold.
     */
    @Override
    public void validate() throws DataValidationException {
    }
}
