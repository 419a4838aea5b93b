package com.welvavex.unity.settings;

import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.State;

import org.greenrobot.eventbus.EventBus;

public class OnSettingsChangeListener {

    public void onSettingsPreferenceChanged(SettingsSubItem item, Boolean newValue) {
        // The new value is stored before the side effects below, so they see the updated
        // preference.
        PrefUtils.getInstance().setBooleanPref(item.getKey(), newValue);

        // Since the metric settings preference uses the key field from State.Prefs, clear internal metric
        // field so the next access will be updated with the correct setting.
        if (item.getKey().equals(State.Prefs.pk_units_metric.name())) {
            State.getInstance().clearUseMetric();
        }

        // The reload event is posted only for items marked to reload their parent.
        if (item.isReloadParent()) {
            EventBus.getDefault().post(new SettingsUpdatedEvent());
        }
    }
}
