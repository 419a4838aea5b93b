package com.welvavex.unity.ui.ios.filter;

import com.welvavex.unity.json.config.formdefinition.FilterConfig;
import com.welvavex.unity.ui.DomainItemListType;
import com.welvavex.unity.ui.ios.childdomainitem.FilterChildDomainItemsEvent;
import com.welvavex.unity.ui.ios.domainitems.FilterDomainItemsEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Utility methods for filter.
 */

public class FilterConfigUtil {

    /**
     * Trigger filter update.
     *
     * @param domainItemListType List type to be updated.
     * @param filterConfig       Filter to be applied.
     */
    public static void triggerUpdate(DomainItemListType domainItemListType, FilterConfig filterConfig) {
        // A sticky post keeps only the latest event of each class, so each list type holds its
        // last filter until replaced. Any other list type posts nothing.
        if (domainItemListType == DomainItemListType.DOMAIN_ITEM) {
            EventBus.getDefault().postSticky(new FilterDomainItemsEvent(filterConfig));
        } else if (domainItemListType == DomainItemListType.CHILD_DOMAIN_ITEM) {
            EventBus.getDefault().postSticky(new FilterChildDomainItemsEvent(filterConfig));
        }
    }
}
