/*
 * Declares what a screen controller exposes: build context, navigation parameters, navigator state
 * and an init hook.
 */
package com.welvavex.experimental.navigator

import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState

interface Controller {
    var context: BuildContext
    fun onInit()
    var params: Map<String, Any>
    var navigator: NavigatorState
}
