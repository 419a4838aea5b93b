/*
 * Desktop form controller for a related domain-item list screen. Finishing only logs, and
 * reloading runs the screen's reload on the foreground thread through Platform.
 */
package com.welvavex.unity.forms;

import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.ui.domainitems.RelatedDomainItemListScreen;

public class FxChildDomainItemListManager extends ChildDomainItemListManager<RelatedDomainItemListScreen> {

    public FxChildDomainItemListManager(RelatedDomainItemListScreen view) {
        super(view);
    }

    @Override
    public void finish() {
        LogUtils.i("FxChildViewController.finish()");
    }

    @Override
    public void reloadFeature() {
        // Posting through foreground keeps the screen update on the UI thread whatever thread
        // calls this.
        Platform.getInstance().foreground(screen::reload);
    }
}
