package com.welvavex.unity.ui;

import com.welvavex.unity.data.FeatureListFilter;
import com.welvavex.unity.data.FeatureListItem;

import java.util.List;
import java.util.Map;

/**
 * A class to encapsulate common feature list adapter code
 */

public abstract class BaseFeatureListAdapter extends BaseListAdapter<FeatureListItem>
{
    public BaseFeatureListAdapter(List<Map<String, FeatureListItem>> listDataMap)
    {
        super(listDataMap);
    }

    /**
     * Overrides the super's implementation to utilize feature list specific filter class
     */
    @Override
    protected boolean matches(FeatureListItem item, String filter)
    {
        // legacyPerformFiltering lowercases the filter before calling this.
        return FeatureListFilter.matches(item, filter);
    }

    /**
     * Reset list items.
     */
    public void resetListItems()
    {
    }
}
