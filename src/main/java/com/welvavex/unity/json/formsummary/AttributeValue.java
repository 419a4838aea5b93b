package com.welvavex.unity.json.formsummary;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.CategoryValue;
import com.welvavex.unity.script.FormScripting;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON-serializable object representing a single attribute value and scoring info
 */
@SuppressWarnings("serial")
public class AttributeValue implements Serializable {

    /** Weighting for this attribute */
    private double weighting;
    /** Raw score for all categories of this attribute together */
    private double rawScore;
    /** Max score for all scoreable categories of this attribute together */
    private double maxRawScore;
    /** true if this attribute has been completed/filled in, false if not */
    private boolean completed;

    /** true if this attribute is countable */
    private boolean countable;
    /** Json value of this attribute */
    private transient JsonNode value;
    /** true if a value has been set for the JsonNode */
    private boolean hasValue;
    /** Value object for this attribute, for use e.g. in scripted formulas */
    private Serializable serializableValue;
    /** Detailed results for this attribute's categories */
    private Map<String,CategoryValue> categories = new LinkedHashMap<String,CategoryValue>();

    public double getWeighting() {
        return weighting;
    }
    public void setWeighting(double weighting) {
        this.weighting = weighting;
    }

    public double getRawScore() {
        return rawScore;
    }
    public void setRawScore(double rawScore) {
        this.rawScore = rawScore;
    }

    public double getMaxRawScore() {
        return maxRawScore;
    }
    public void setMaxRawScore(double maxRawScore) {
        this.maxRawScore = maxRawScore;
    }

    public boolean isCompleted() {
        return completed;
    }
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCountable() {
        return countable;
    }
    public void setCountable(boolean countable) {
        this.countable = countable;
    }

    /**
     * @return the value
     */
    public JsonNode getValue() {
        return value;
    }
    /**
     * @param value the value to set
     */
    public void setValue(JsonNode value) {
        this.value = value;
        serializableValue = null;
        // value is transient and is lost in Java serialization, but hasValue is kept, so after
        // deserialization hasValue can be true while getValue() returns null.
        hasValue = value != null;
    }
    public boolean hasValue() {
        return hasValue;
    }
    /**
     * @param attributeDefinition Corresponding AttributeDefinition
     * @return Serializable value to use in attribute Typed map for scripting
     */
    public Serializable getSerializableValue(AttributeDefinition attributeDefinition) {
        // Computed once on the first call with a non-null value, then cached. A later setValue
        // clears the cache; otherwise the attributeDefinition passed on later calls is not used.
        // Returns null while no value is set.
        if(serializableValue == null && value != null) {
            serializableValue = FormScripting.toSerializableValue(attributeDefinition, value);
        }
        return serializableValue;
    }

    /**
     * @return the categories
     */
    @JsonAnyGetter
    public Map<String,CategoryValue> getCategories() {
        // Jackson writes each category as its own top-level property of the attribute object. The
        // live map is returned.
        return categories;
    }
    /**
     * Jackson sends every JSON property not matched by a setter here as a category. A repeated
     * name replaces the earlier entry.
     */
    @JsonAnySetter
    public void set(String name, CategoryValue value) {
        categories.put(name, value);
    }

    @Override
    public String toString() {
        return "AttributeValue{"
                + "weighting=" + weighting
                + ", rawScore=" + rawScore
                + ", maxRawScore=" + maxRawScore
                + ", completed=" + completed
                + ", countable=" + countable
                + ", value=" + value
                + ", hasValue=" + hasValue
                + ", serializableValue=" + serializableValue
                + ", categories=" + categories
                + '}';
    }
}
