/*
 * A row model for one value of a Category, whose fields are stored through their @Column
 * annotations and the shared TABLE. getJsonDataType tags it for JSON handling, the getters and
 * setters are plain, and validate accepts every state.
 */
package com.welvavex.unity.model.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.unity.db.GenericConfigTable;

import java.io.Serializable;

/**
 * One value of a Category (e.g. a priority or a RAG rating): its colour, its precedence when
 * sorting, and whether items with it are highlighted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryValue extends AbstractModel implements Serializable, IJsonObject {
    private static final long serialVersionUID = 1L;

    /**
     * The Jackson view a form summary is written with.
     */
    public static class FormSummaryView {
    }

    /**
     * Ordering clause precedence ASC, so a lower precedence value sorts ahead of a higher one, for
     * example 1 before 5.
     */
    public static final GenericConfigTable<CategoryValue> TABLE = new GenericConfigTable<>(CategoryValue.class, "precedence ASC");

    /**
     * The owning Category, kept in an INTEGER column.
     */
    @Column(type = SqliteType.INTEGER)
    private Category category;
    @Column(type = SqliteType.TEXT)
    private String colour;
    /**
     * Not nullable, so a value whose precedence was never set is stored as 0.
     */
    @Column(type = SqliteType.INTEGER, nullable = false)
    private int precedence;
    /**
     * SQLite has no boolean type, so the flag is kept as a non-null INTEGER column.
     */
    @Column(type = SqliteType.INTEGER, nullable = false)
    private boolean highlight;

    public CategoryValue() {
    }

    @Override
    public JsonDataType getJsonDataType() {
        return JsonDataType.CATEGORY_VALUE;
    }

    /**
     * There is nothing to check, so every combination of fields is accepted.
     */
    @Override
    public void validate() throws DataValidationException {
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public int getPrecedence() {
        return precedence;
    }

    public void setPrecedence(int precedence) {
        this.precedence = precedence;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }
}
