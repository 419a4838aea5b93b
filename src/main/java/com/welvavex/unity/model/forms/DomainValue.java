/*
 * DomainValue is one entry of a named domain: an id paired with a display description, plus an
 * optional category link, a score, a sort order and an active flag. Instances are built empty for
 * JSON mapping, or from a domain name with either an id or a CodedDomainValueData key/value pair.
 * The constructors record whether the key is numeric. Identity for equals, hashCode and toString
 * rests only on domainName and id.
 */
package com.welvavex.unity.model.forms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.unity.db.config.CodedDomainValueData;
import com.welvavex.unity.json.SerializableDeserializer;
import com.welvavex.util.android.AbstractIdentityModelIdSerializer;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DomainValue implements IJsonObject, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each key type carries a fixed integer typeId alongside its name.
     */
    public enum KeyType {
        String(0),
        Long(1),
        Boolean(2);

        public final int typeId;

        KeyType(int typeId) {
            this.typeId = typeId;
        }
    }

    /**
     * New values start active, including those Jackson creates through the no-argument
     * constructor.
     */
    private boolean active = true;
    private String domainName;
    private String description;
    @JsonDeserialize(using = SerializableDeserializer.class)
    private Serializable id;
    @JsonSerialize(using = AbstractIdentityModelIdSerializer.class)
    private CategoryValue categoryValue;
    private double score;
    private int sortOrder;
    private KeyType keyType;

    public DomainValue() {
    }

    public DomainValue(final String domainName, final Serializable id, final String description) {
        this();

        this.domainName = domainName;
        this.id = id;
        this.description = description;

        // Only Integer and Long ids count as numeric: id 7 gives KeyType.Long, while "A7", a
        // Boolean or a null id all give KeyType.String, so KeyType.Boolean is never set here.
        if (id instanceof Integer || id instanceof Long) {
            keyType = KeyType.Long;
        } else {
            keyType = KeyType.String;
        }
    }

    public DomainValue(final String domainName, final CodedDomainValueData codedDomainValueData) {
        // The coded pair's key becomes the id and its value becomes the description, so the key
        // type follows the key's runtime class.
        this(domainName, codedDomainValueData.getKey(), codedDomainValueData.getValue());
    }

    @Override
    @JsonIgnore
    public JsonDataType getJsonDataType() {
        return JsonDataType.DOMAIN_ITEM;
    }

    @Override
    public void validate() throws DataValidationException {
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public Serializable getId() {
        return id;
    }

    public void setId(Serializable id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CategoryValue getCategoryValue() {
        return categoryValue;
    }

    public void setCategoryValue(CategoryValue categoryValue) {
        this.categoryValue = categoryValue;
    }

    /**
     * Replaces any existing category value with a new one that holds only this id.
     */
    public void setCategoryValueId(long categoryValueId) {
        CategoryValue categoryValue = new CategoryValue();
        categoryValue.setId(categoryValueId);
        this.categoryValue = categoryValue;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

	public KeyType getKeyType() {
		return keyType;
	}

	public void setKeyType(KeyType keyType) {
		this.keyType = keyType;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DomainValue that = (DomainValue) o;

        // Both id and domainName must be non-null here and in hashCode, because both methods
        // dereference them directly. Ids compare with their own equals, so Integer 5 and Long 5 in
        // the same domain are not equal.
        if (!id.equals(that.id)) return false;
        return domainName.equals(that.domainName);

    }

    @Override
    public int hashCode() {
        int result = domainName.hashCode();
        result = 31 * result + id.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "'" + domainName + "' " + id;
    }
}
