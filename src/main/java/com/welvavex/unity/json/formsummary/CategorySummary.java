package com.welvavex.unity.json.formsummary;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * JSON-serializable count of the attributes of a form summary that fall in one category value,
 * with that value's colour.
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

    /** Colour of this category value, as a CSS colour such as "#ff0000" */
    private String colour;

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }
}
