/*
 * Checks that starting the shared test program leaves the login screen as its first screen.
 */
package com.welvavex.unity

import com.welvavex.unity.ui.login.LoginScreen
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {

    @Test
    fun startShowsTheLoginScreen() {
        TestApp.start()
        assertTrue(TestApp.firstScreen is LoginScreen)
    }
}
