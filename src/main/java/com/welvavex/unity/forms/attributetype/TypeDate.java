/*
 * Converts date field values between JSON, strings, ESRI values, barcode text, display text,
 * JavaScript numbers and database strings, holding them as java.util.Date. Text is read with
 * JsonUtils.parseDate first, then as epoch milliseconds, and "now" gives the current time. Saving
 * applies the lastUpdateDate and createdDate default-value keywords. Filtering tests a value
 * against an optional from/to range with exclusive bounds.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.util.BaseDateUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.json.config.formdefinition.FilterOption;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.util.android.JsonUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * Date field type - it holds a Date value.
 * It also handles the createdDate and lastUpdateDate default values.
 */
public class TypeDate extends BaseAbstractType {

    /**
     * Default-value keyword: the field is set to the current time on every save.
     */
    public static final String DEFAULT_LAST_UPDATED = "lastUpdateDate";
    /**
     * Default-value keyword: the current time is used only when the field has no value at save
     * time.
     */
    public static final String DEFAULT_CREATED = "createdDate";

    private static final long serialVersionUID = 2946389362288788889L;

    @Override
    public boolean valid(Serializable value) {
        return value == null || value instanceof Date;
    }

    /**
     * Date JSON values can be epoch milliseconds (long) or text: "now", a date string
     * handled by JsonUtils.parseDate(), or epoch milliseconds as text.
     */
    @Override
    protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jsonValue) throws Exception {
        // A long node is read as epoch milliseconds, e.g. 0 gives 1 January 1970 UTC.
        if (jsonValue.isLong()) {
            long longValue = jsonValue.longValue();

            return new Date(longValue);
        } else if (jsonValue.isTextual()) {
            String textValue = jsonValue.textValue();

            // Here "now" must be lower case, while fromString ignores case.
            if ("now".equals(textValue)) {
                return new Date();
            } else {
                try {
                    return JsonUtils.parseDate(textValue);
                } catch (ParseException pe) {
                    try {
                        // Fall back to epoch milliseconds
                        long millis = Long.parseLong(textValue);

                        // Text that parseDate rejects is read as epoch milliseconds if it is a
                        // whole number, e.g. "86400000" gives one day after the epoch.
                        return new Date(millis);
                    } catch (NumberFormatException e) {
                        LogUtils.e("Cannot convert '" + textValue + "' to Date");
                        // Unconvertible text gives FAIL here, whereas fromString returns null.
                        return FAIL;
                    }
                }
            }
        } else {
            return FAIL;
        }
    }

    @Override
    protected Serializable _fromStringJsonField(AttributeDefinition attributeDefinition, String strVal) {
        // Goes through fromString, so bad text yields null rather than FAIL.
        return fromString(strVal);
    }

    /**
     * Shared parser: "now" in any letter case, then parseDate, then epoch milliseconds, else null.
     */
    public static Date fromString(String strVal) {
        if ("now".equalsIgnoreCase(strVal)) {
            return new Date();
        }
        try {
            return JsonUtils.parseDate(strVal);
        } catch (ParseException e) {
            // The value may be an epoch timestamp
            try {
                final long millis = Long.parseLong(strVal);
                return new Date(millis);
            } catch (final NumberFormatException e1) {
                LogUtils.e("Cannot convert '" + strVal + "' to Date");
                return null;
            }
        }
    }
    
    @Override
    protected Serializable getEsriValue(AttributeDefinition attributeDefinition, Object esriValue) {
        // Other types keep FAIL, and so does a string that parseDate rejects, since the catch
        // below only prints the stack trace.
        Serializable result = FAIL;
        if (esriValue instanceof Date) {
            result = (Date) esriValue;
        } else if (esriValue instanceof Calendar) {
            // A Calendar contributes only its instant; its time zone is dropped.
            result = ((Calendar) esriValue).getTime();
        } else if (esriValue instanceof Long) {
            result = new Date((Long) esriValue);
        } else if (esriValue instanceof String) {
            try {
                result = JsonUtils.parseDate((String) esriValue);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    protected Serializable _fromBarcodeData(AttributeDefinition attributeDefinition, String strVal) {
        // Scanned text is converted exactly like a stored string.
        return _fromStringJsonField(attributeDefinition, strVal);
    }

    @Override
    public String getDisplayString(AttributeDefinition attributeDefinition, Serializable value) {
        if (value == null) {
            return "";
        } else if (attributeDefinition.getColumnName().equals("replacementDate")) { // Only the date part is shown for this field.
            return BaseDateUtils.getInstance().formatDate((Date) value);
        } else {
            return BaseDateUtils.getInstance().formatDateAndTime((Date) value);
        }
    }

    @Override
    public String getBasicDisplayString(AttributeDefinition attributeDefinition, Serializable value) {
        // Date part only, or null for an empty value.
        return value != null ? BaseDateUtils.getInstance().formatDate((Date)value) : null;
    }

    @Override
    public Object _toUnescapedValue(CustomFieldData customFieldData) {
        // Expects a non-null Date; it is passed on as its epoch milliseconds in text form.
        return String.valueOf(((Date)customFieldData.getValue()).getTime());
    }

    @Override
    protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
        // A bare number literal of epoch milliseconds, e.g. the epoch itself gives "0".
        return String.valueOf(((Date)customFieldData.getValue()).getTime());
    }

    /**
     * Saves the value as a formatted date string.
     * A lastUpdateDate default always uses the current date; a createdDate default uses it only when no value is set.
     */
    @Override
    public String toDatabaseString(CustomFieldData customFieldData) {
        Date dateValue = (Date) customFieldData.getValue();

        // lastUpdateDate replaces whatever value is held, even one already set.
        if (DEFAULT_LAST_UPDATED.equals(customFieldData.getAttributeDefinition().getDefaultValue())) {
            dateValue = new Date();
        } else if (dateValue == null && DEFAULT_CREATED.equals(customFieldData.getAttributeDefinition().getDefaultValue())) {
            // Nothing is known, so consider "now" as date created
            dateValue = new Date();
        }

        return JsonUtils.formatDate(dateValue);
    }

    @Override
    public Comparator<Serializable> getComparator(AttributeDefinition attributeDefinition) {
        // Nulls sort before every date, and two nulls compare equal.
        return new Comparator<Serializable>() {
            @Override
            public int compare(Serializable lhs, Serializable rhs) {
                int result;
                if (lhs == null && rhs == null) {
                    result = 0;
                } else if (lhs == null) {
                    result = -1;
                } else if (rhs == null) {
                    result = 1;
                } else {
                    result = ((Date)lhs).compareTo((Date)rhs);
                }
                return result;
            }
        };
    }

    @Override
    public boolean matches(CustomFieldData customFieldData, FilterOption filterOption, Boolean isChildDomainItem) {

        Date value = (Date) customFieldData.getValue();
        boolean matches;

        if (filterOption.getToDate() != null && filterOption.getFromDate() != null) {

            // A reversed range is handled by swapping the bounds, e.g. from 10 June to 1 June
            // still matches 5 June.
            if (filterOption.getToDate().getTime() < filterOption.getFromDate().getTime()) {
                // The range is reversed, so ToDate is the lower bound
                matches = value != null && value.after(filterOption.getToDate()) && value.before(filterOption.getFromDate());
            } else {
                // Both bounds are exclusive, so a value equal to either bound does not match.
                matches = value != null && value.after(filterOption.getFromDate()) && value.before(filterOption.getToDate());
            }

        } else if (filterOption.getToDate() != null) {
            // Once a bound is set, an empty value never matches.
            matches = value != null && value.before(filterOption.getToDate());
        } else if (filterOption.getFromDate() != null) {
            matches = (value != null && value.after(filterOption.getFromDate()));
        } else {
            // With no bounds set, every value, null included, matches.
            matches = true; // No date range set
        }

        return matches;
    }
}
