/*
 * Pushes a new ShowMapScreen onto the Navigator each time it is invoked.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.Navigator

internal object ShowMapAction : () -> Unit {
    override fun invoke() {
        Navigator.push(ShowMapScreen())
    }
}
