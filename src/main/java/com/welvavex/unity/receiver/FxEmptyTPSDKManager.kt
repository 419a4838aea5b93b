/*
 * A do-nothing positioning manager: init always reports success and isConnected always returns
 * false. Connecting, disconnecting and applying option codes have no effect.
 */
package com.welvavex.unity.receiver

import com.welvavex.common.model.location.PositioningConfig
import com.welvavex.unity.location.BaseTPSDKManager

class FxEmptyTPSDKManager : BaseTPSDKManager() {

    override fun init(positioningConfig: PositioningConfig): Boolean {
        return true
    }

    override fun isConnected(): Boolean {
        return false
    }

    override fun connectLastDevice() {
    }

    override fun beginDisconnect() {
    }

    override fun applyOptionCode(code: String) {
        return
    }

}
