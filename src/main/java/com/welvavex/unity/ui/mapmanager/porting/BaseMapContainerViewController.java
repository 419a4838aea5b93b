/*
 * Map container lifecycle hooks: loading the view and each appearance both run the same
 * initialization, which goes through changeBasemapIfUnavailable.
 */
package com.welvavex.unity.ui.mapmanager.porting;

public class  BaseMapContainerViewController {

    public void viewDidLoad() {
        initializeMapViewController();
    }

    public void viewWillAppear(boolean animated) {
        initializeMapViewController();
    }

    private void initializeMapViewController() {
        changeBasemapIfUnavailable();
    }

    private void changeBasemapIfUnavailable() {
    }

    public void reloadBasemap() {
    }

}
