/*
 * Immutable user preference entry keyed by user, module and preference name, with a string value.
 * Equality and hashing use only that key, so sets and maps keep one entry per key whatever its
 * value. The constants are preference names; the form variants are the two prefixes with "forms"
 * appended.
 */
package com.welvavex.unity.db.config;

import java.io.Serializable;

public class UserPreferenceData implements Serializable {

    private static final long serialVersionUID = -1L;

    public static final String PREF_BASEMAP = "PREF_BASEMAP";
    public static final String PREF_LAYER_SELECTION_PREFIX = "PREF_LAYER_SELECTION_PREFIX";
    public static final String PREF_LAYER_SEARCHABLE_PREFIX = "PREF_LAYER_SEARCHABLE_PREFIX";
    public static final String PREF_LAYER_SELECTION_PREFIX_FORM = PREF_LAYER_SELECTION_PREFIX + "forms";
    public static final String PREF_LAYER_SEARCHABLE_PREFIX_FORM = PREF_LAYER_SEARCHABLE_PREFIX + "forms";
    public static final String PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS = "PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS";

    private final long userId;
    private final long moduleId;
    private final String preferenceName;
    private final String preferenceValue;

    public UserPreferenceData(long userId, String preferenceName, String preferenceValue) {
        // Without a module, the module id is set to -1, which still takes part in equality and
        // hashing.
        this(userId, -1, preferenceName, preferenceValue);
    }

    public UserPreferenceData(long userId, long moduleId, String preferenceName, String preferenceValue) {
        this.userId = userId;
        this.moduleId = moduleId;
        this.preferenceName = preferenceName;
        this.preferenceValue = preferenceValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final UserPreferenceData that = (UserPreferenceData) o;

        if (moduleId != that.moduleId) return false;
        if (userId != that.userId) return false;
        // preferenceName must be non-null here and in hashCode, or a NullPointerException follows.
        // preferenceValue is left out of the comparison.
        if (!preferenceName.equals(that.preferenceName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (userId ^ (userId >>> 32));
        result = 31 * result + (int) (moduleId ^ (moduleId >>> 32));
        // Combines the three key parts with the usual 31 multiplier, matching the fields that
        // equals compares.
        result = 31 * result + preferenceName.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Renders as name = 'value' with the value in single quotes, e.g. PREF_BASEMAP = 'x' for a
        // value of x.
        return preferenceName + " = '" + preferenceValue + "'";
    }

    public long getUserId() {
        return userId;
    }

    public long getModuleId() {
        return moduleId;
    }

    public String getPreferenceName() {
        return preferenceName;
    }

    public String getPreferenceValue() {
        return preferenceValue;
    }
}
