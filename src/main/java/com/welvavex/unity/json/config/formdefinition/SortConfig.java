package com.welvavex.unity.json.config.formdefinition;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.unity.State;
import com.welvavex.unity.model.common.DomainItemClassification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model of a form's sort configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SortConfig implements Serializable {

    /**
     * sortableAttributes comes from the config. allSortableAttributes is derived from it on first
     * use.
     */
    private List<SortOption> sortableAttributes;
    private List<SortOption> allSortableAttributes;

    /**
     * Get the list of sortable attributes parsed from the form's JSON config.
     * 
     * @return List of sort options
     */
    public List<SortOption> getSortableAttributes() {
        return sortableAttributes;
    }

    public void setSortableAttributes(List<SortOption> sortableAttributes) {
        this.sortableAttributes = sortableAttributes;
    }

    /**
     * Get the list of all sortable attributes (two for each sortable attributes parsed from the JSON config, one for
     * ascending and one for descending).
     * 
     * @return List of sort options
     */
    public List<SortOption> getAllSortableAttributes() {
        // Built only once. Later calls to setSortableAttributes or a change of classification do
        // not rebuild it.
        if (this.allSortableAttributes == null) {
            this.allSortableAttributes = new ArrayList<>();
            // sortableAttributes must be non-null here. makeEmptySortConfig avoids this by
            // presetting both lists.
            for (SortOption sortOption : this.sortableAttributes) {

                // Add an ascending version
                SortOption sortOptionAsc = new SortOption();
                sortOptionAsc.setColumnName(sortOption.getColumnName());
                sortOptionAsc.setDisplayName(sortOption.getDisplayName());
                sortOptionAsc.setAscending(true);

                // Add a descending version
                SortOption sortOptionDesc = new SortOption();
                sortOptionDesc.setColumnName(sortOption.getColumnName());
                sortOptionDesc.setDisplayName(sortOption.getDisplayName());
                sortOptionDesc.setAscending(false);

                DomainItemClassification currentClassification =
                    DomainItemClassification.get(State.getInstance().getCurrentClassificationId());
                // Telog RTU and site classifications list ascending first, all others descending
                // first. Example: [name, date] gives name desc, name asc, date desc, date asc.
                if ((currentClassification != null)
                    && (currentClassification.isTelogRTUClassification() || currentClassification
                        .isTelogSiteClassification())) {
                    this.allSortableAttributes.add(sortOptionAsc);
                    this.allSortableAttributes.add(sortOptionDesc);
                } else {
                    this.allSortableAttributes.add(sortOptionDesc);
                    this.allSortableAttributes.add(sortOptionAsc);
                }
            }
        }
        return this.allSortableAttributes;
    }

    /**
     * Return a default sort option based on the sortable attribute list.
     * 
     * @return A sort option
     */
    public SortOption getDefaultSortOption() {
        // Takes the first derived entry. It throws IndexOutOfBoundsException when there are no
        // sortable attributes, including on an empty config.
        return this.getAllSortableAttributes().get(0);
    }

    /**
     * Make an empty sort config.
     * 
     * @return An empty sort config.
     */
    public static SortConfig makeEmptySortConfig() {
        SortConfig sortConfig = new SortConfig();
        sortConfig.sortableAttributes = new ArrayList<>();
        // Presetting the derived list stops getAllSortableAttributes from iterating a null source.
        sortConfig.allSortableAttributes = new ArrayList<>();

        return sortConfig;
    }

}
