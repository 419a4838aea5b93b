/*
 * Immutable event holding a FilterConfig for domain item lists; FilterConfigUtil posts it as a
 * sticky EventBus event for the DOMAIN_ITEM list type.
 */
package com.welvavex.unity.ui.ios.domainitems;

import com.welvavex.unity.json.config.formdefinition.FilterConfig;
import com.welvavex.util.AbstractEvent;

/**
 * Event for triggering domain item filtering.
 */

public class FilterDomainItemsEvent extends AbstractEvent {

    private final FilterConfig filterConfig;

    public FilterDomainItemsEvent(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    public FilterConfig getFilterConfig() {
        return filterConfig;
    }
}
