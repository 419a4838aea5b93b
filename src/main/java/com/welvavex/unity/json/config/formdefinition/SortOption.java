package com.welvavex.unity.json.config.formdefinition;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.Platform;
import com.welvavex.unity.R;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Model of a sort option
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SortOption extends FormOption implements Serializable {
    private static final long serialVersionUID = -3318924731795531909L;

    @JsonIgnore
    private boolean ascending;

    /**
     * Return the sort option display name including the word "ascending" or "descending".
     * 
     * @return The sort option display name including the word "ascending" or "descending" or an empty string if there
     *         is no display name.
     */
    public String getFullDisplayName() {
        // displayName must be non-null. An empty name is returned as is, with no ascending or
        // descending label.
        if (this.displayName.isEmpty()) {
            return displayName;
        } else {
            if (this.ascending) {
                return Platform.getInstance().getString(R.string.label_ascending, new Object[] { this.displayName });
            } else {
                return Platform.getInstance().getString(R.string.label_descending, new Object[] { this.displayName });
            }
        }

    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public String toString() {
        // Any text shown through toString includes the sort direction.
        return this.getFullDisplayName();
    }

    /**
     * Make an empty sort option.
     * 
     * @return An empty sort option
     */
    public static SortOption makeEmptySortOption() {
        SortOption sortOption = new SortOption();
        // Empty strings rather than nulls, so getFullDisplayName returns an empty string instead
        // of throwing.
        sortOption.columnName = "";
        sortOption.displayName = "";
        return sortOption;
    }
}
