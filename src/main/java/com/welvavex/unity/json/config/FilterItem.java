/*
 * Holds one filter definition as raw strings for the field type and search type, plus a list of
 * FilterValue entries, with fluent setters that return this for chaining. The two nested enums
 * turn those raw strings into typed values. Each enum builds two lookup maps at class load, one
 * keyed by short code and one by constant name, and fromString consults them in that order before
 * falling back to UNKNOWN. The enum getters are recomputed from the stored strings on every call
 * and are hidden from JSON, so only the strings are serialized.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filter Item Json Object that contains definition of a filter fieldtype:searchtype:searchValue
 */
public class FilterItem implements Serializable
{
    private static final long serialVersionUID = 6291732496181817741L;

    // An enum representation of filter field type
    public enum FilterFieldType
    {
        /**
         * Each constant's short code must stay unique within the enum, because the short-code map
         * keeps only the last constant put under a given key.
         */
        SELECT_FILTER("selectFilter"),
        TEXT_FILTER("textFilter"),
        DATE_FILTER("dateFilter"),
        NUMERIC_FILTER("numericFilter"),
        UNKNOWN("unknownFilter");

        String shortCode;

        FilterFieldType(String val)
        {
            this.shortCode = val;
        }

        /**
         * Filled in the static block below rather than in the constructor, because an enum
         * constructor runs before the type's own static fields are initialized.
         */
        private static final Map<String, FilterFieldType> shortCodeLookup =
            new HashMap<>();

        static
        {
            for (FilterFieldType t : EnumSet.allOf(FilterFieldType.class))
                shortCodeLookup.put(t.shortCode, t);
        }

        private static final Map<String, FilterFieldType> nameLookup =
            new HashMap<>();

        static
        {
            for (FilterFieldType t : EnumSet.allOf(FilterFieldType.class))
                nameLookup.put(t.name(), t);
        }

        /**
         * Tries a short code first, then a constant name, else UNKNOWN. For example "textFilter"
         * and "TEXT_FILTER" both give TEXT_FILTER, while "foo" or null gives UNKNOWN, so callers
         * never get null back.
         */
        public static FilterFieldType fromString(String str)
        {
            FilterFieldType fieldType = shortCodeLookup.get(str);

            if (fieldType == null)
            {
                fieldType = nameLookup.get(str);

                if (fieldType == null)
                {
                    fieldType = UNKNOWN;
                }
            }

            return fieldType;
        }
    }

    // An enum representation of the search types
    public enum SearchType
    {
        EQUALS("eq"),
        /**
         * The short code is the literal text "gt&lt" and matches only in exactly that form.
         */
        IN_BETWEEN("gt&lt"),
        GREATER_THAN("gt"),
        LESS_THAN("lt"),
        LAST_30_DAYS("last30Days"),
        CONTAINS("cn"),
        BEGINS_WITH("sw"),
        ENDS_WITH("ew"),
        UNKNOWN("uk");

        String shortCode;

        SearchType(String val)
        {
            this.shortCode = val;
        }

        private static final Map<String, SearchType> shortCodeLookup =
            new HashMap<>();

        static
        {
            for (SearchType t : EnumSet.allOf(SearchType.class))
                shortCodeLookup.put(t.shortCode, t);
        }

        private static final Map<String, SearchType> nameLookup =
            new HashMap<>();

        static
        {
            for (SearchType t : EnumSet.allOf(SearchType.class))
                nameLookup.put(t.name(), t);
        }

        /**
         * Same resolution order as FilterFieldType.fromString: "cn" and "CONTAINS" both give
         * CONTAINS, and anything else, including null, gives UNKNOWN.
         */
        public static SearchType fromString(String str)
        {
            SearchType searchType = shortCodeLookup.get(str);

            if (searchType == null)
            {
                searchType = nameLookup.get(str);

                if (searchType == null)
                {
                    searchType = UNKNOWN;
                }
            }

            return searchType;
        }
    }

    /**
     * Field Type of The filter fieldtype.
     */
    private String fieldType;

    /**
     * Value of the search type
     */
    private String searchType;

    /**
     * List of filter values
     */
    private List<FilterValue> searchValues;

    public String getFieldType()
    {
        return fieldType;
    }

    /**
     * Parsed again on each call, so an unset or unrecognised fieldType yields UNKNOWN rather than
     * null.
     */
    @JsonIgnore
    public FilterFieldType getFieldTypeEnum()
    {
        return FilterFieldType.fromString(fieldType);
    }

    public FilterItem setFieldType(String fieldType)
    {
        this.fieldType = fieldType;
        return this;
    }

    public String getSearchType()
    {
        return searchType;
    }

    @JsonIgnore
    public SearchType getSearchTypeEnum()
    {
        return SearchType.fromString(searchType);
    }

    public FilterItem setSearchType(String searchType)
    {
        this.searchType = searchType;
        return this;
    }

    public List<FilterValue> getSearchValues()
    {
        return searchValues;
    }

    public FilterItem setSearchValues(List<FilterValue> searchValues)
    {
        this.searchValues = searchValues;
        return this;
    }

    /**
     * Leaves out searchValues, so two items that differ only in their values print the same.
     */
    @Override
    public String toString()
    {
        return "FilterItem{" +
                "fieldType='" + fieldType + '\'' +
                ", searchType='" + searchType + '\'' +
                '}';
    }
}
