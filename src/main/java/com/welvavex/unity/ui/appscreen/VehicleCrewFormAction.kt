package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.BaseUiUtils

/**
 * Used to display the vehicle crew form
 */
internal object VehicleCrewFormAction : () -> Unit {
    override fun invoke() {
        // Takes no input; each call asks BaseUiUtils to show the form.
        BaseUiUtils.getInstance().showVehicleCrewForm()
    }
}
