/*
 * Adds sorting and parent filtering by domain item classification to BaseListAdapter;
 * classificationId picks the classification whose form definition drives the sort comparator and
 * whose parent filter config drives matches.
 */
package com.welvavex.unity.ui;

import com.welvavex.unity.data.BaseDomainItemListItem;
import com.welvavex.unity.data.DomainItemListFilter;
import com.welvavex.unity.json.config.formdefinition.SortOption;
import com.welvavex.unity.model.common.DomainItemClassification;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Common base for list adapters of domain items
 */
public abstract class BaseDomainItemListAdapter<T extends BaseDomainItemListItem> extends BaseListAdapter<T>
{
    /**
     * Store additional state data to support filtering
     */
    protected Long classificationId;

    /**
     * The field is set to the id passed in.
     * setClassificationId stores its argument as given.
     */
    protected BaseDomainItemListAdapter(List<Map<String, T>> listDataMap, Long classificationId)
    {
        super(listDataMap);
        this.classificationId = classificationId;
    }

    public void setClassificationId(Long classificationId)
    {
        this.classificationId = classificationId;
    }

    private long getFormDefinitionId()
    {
        // An unknown classification id gives -1, which is then passed to SortConfigCache as the
        // form definition id.
        DomainItemClassification classification = DomainItemClassification.get(classificationId);
        if (classification != null)
        {
            return classification.getFormDefinition();
        }
        return -1;
    }

    public boolean sort(final SortOption sortOption)
    {
        // Default to notifying the UI
        return sort(sortOption, true);
    }

    /**
     * Returns false and leaves both lists in their current order when SortConfigCache yields no
     * comparator; otherwise sorts through BaseListAdapter.sort and returns true.
     */
    public boolean sort(final SortOption sortOption, boolean reportToUI)
    {
        Comparator<T> comparator = SortConfigCache.createComparator(getFormDefinitionId(), sortOption);
        if (comparator != null)
        {
            sort(comparator, reportToUI);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Takes only the item, so it does not override the two-argument text matcher in
     * BaseListAdapter; it tests against the parent filter config cached for the current
     * classificationId.
     */
    protected boolean matches(T item)
    {
        return DomainItemListFilter.matches(item, FilterConfigCache.getParentFilterConfig(classificationId));
    }
}
