/*
 * Category is a sortable, JSON-capable model whose only own state is sortOrder; the description it
 * sets and writes comes from AbstractModel. TABLE ties the class to a config table ordered by that
 * column. The nested CategorySerializer writes a category to JSON through the superclass
 * serializer once it has an id, or by its description before it has one.
 */
package com.welvavex.unity.model.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.unity.db.GenericConfigTable;
import com.welvavex.util.android.AbstractIdentityModelIdSerializer;

import java.io.IOException;
import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category extends AbstractModel implements Serializable, IJsonObject {
    private static final long serialVersionUID = -1970954670099902617L;

    /**
     * The clause "sortOrder ASC" names the sortOrder column below, so renaming either one breaks
     * the ordering.
     */
    public static final GenericConfigTable<Category> TABLE = new GenericConfigTable<>(Category.class, "sortOrder ASC");

    @Column(type = SqliteType.INTEGER, nullable = false)
    private int sortOrder;

    public static class CategorySerializer extends AbstractIdentityModelIdSerializer {
        @Override
        public void serialize(final AbstractIdentityModel value, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {
            // A model with an id goes through the superclass serializer. An unsaved Category with
            // a null id is written as its description text, and any other model with no id is
            // written as JSON null.
            if (value.getId() != null) {
                super.serialize(value, jgen, provider);
            } else if (value instanceof Category) {
                jgen.writeString(((Category)value).getDescription());
            } else {
                jgen.writeNull();
            }
        }
    }

    public Category() {
    }

    public Category(String description) {
        this.description = description;
    }

    @Override
    public JsonDataType getJsonDataType() {
        return JsonDataType.CATEGORY;
    }

    @Override
    public void validate() throws DataValidationException {

    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
