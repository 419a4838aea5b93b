package com.welvavex.unity.json.formsummary;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * JSON-serializable count of the attributes of a form summary that fall in one category value.
 */
@SuppressWarnings("serial")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CategorySummary implements Serializable {

    /** Number of attributes in this category value */
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
