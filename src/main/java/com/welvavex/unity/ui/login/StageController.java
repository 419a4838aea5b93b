package com.welvavex.unity.ui.login;

import com.jfoenix.controls.JFXAlert;
import com.welvavex.experimental.framework.widgets.NavigatorState;
import com.welvavex.unity.ui.utils.FxBaseAlert;

/**
 * Controller to centralize anything UI requiring basic knowledge of the stage at any given time.
 */
public class StageController {
    private static final StageController instance = new StageController();

    public static StageController getInstance() {
        return instance;
    }

    private StageController() {
        // hidden
    }

    public JFXAlert createAlert() {
        JFXAlert alert = new FxBaseAlert(NavigatorState.Companion.getStage());
        // Clicking outside the alert does not close it, so it must be dismissed through its own
        // controls.
        alert.setOverlayClose(false);
        return alert;
    }

}
