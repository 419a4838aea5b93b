package com.welvavex.unity

import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.login.LoginScreen
import javafx.application.Platform
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class StartTest {

    @Test
    fun startShowsTheLoginScreen() {
        System.setProperty("user.home", Files.createTempDirectory("unity-home").toString())
        AppLaunch.initialize(false)
        val started = CountDownLatch(1)
        Platform.startup { started.countDown() }
        started.await(30, TimeUnit.SECONDS)

        val shown = CountDownLatch(1)
        var screen: Screen? = null
        Platform.runLater {
            UnityApplication().start(Stage())
            screen = Navigator.visibleScreen()
            shown.countDown()
        }
        assertTrue(shown.await(60, TimeUnit.SECONDS))
        assertTrue(screen is LoginScreen)
    }
}
