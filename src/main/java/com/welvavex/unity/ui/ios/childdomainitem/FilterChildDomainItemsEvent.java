/*
 * Immutable event holding a FilterConfig for child domain item lists; FilterConfigUtil posts it as
 * a sticky EventBus event when the list type is CHILD_DOMAIN_ITEM.
 */
package com.welvavex.unity.ui.ios.childdomainitem;

import com.welvavex.unity.json.config.formdefinition.FilterConfig;
import com.welvavex.util.AbstractEvent;

/**
 * Event for triggering child domain item filtering.
 */

public class FilterChildDomainItemsEvent extends AbstractEvent {

    private final FilterConfig filterConfig;

    public FilterChildDomainItemsEvent(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    public FilterConfig getFilterConfig() {
        return filterConfig;
    }
}
