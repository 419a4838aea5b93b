package com.welvavex.unity

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialogLayout
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.navigator.BootstrapScreen
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.login.LoginScreen
import com.welvavex.unity.ui.login.StageController
import com.welvavex.unity.ui.utils.KeyringUtils
import javafx.application.Application
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.WindowEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import net.east301.keyring.Keyring
import kotlin.system.exitProcess

/**
 * Starting this class also sets the companion's instance, so the stage, keyring and close prompt
 * are ready before the login screen is pushed.
 */
class UnityApplication : Application() {

    companion object {

        lateinit var app: UnityApplication
        /**
         * Alias for app; reading it before start() assigns it throws
         * UninitializedPropertyAccessException.
         */
        var instance: UnityApplication
            get() { return app }
            set(application) {
                app = application
            }

        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var keyring: Keyring

        @JvmStatic
        fun main(args: Array<String>) {
            // Installed first so failures during launch are logged too; it only covers threads
            // without their own handler.
            Thread.setDefaultUncaughtExceptionHandler { t, e -> LogUtils.e("Uncaught exception on thread: ${t.name}", e) }

            AppLaunch.initialize(false)
            // Blocks until the JavaFX application exits.
            launch(UnityApplication::class.java)
        }
    }

    override fun start(stage: Stage?) {
        // Let the JVM's http handler accept restricted headers that are set explicitly on a connection.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true")
        // so that JVM's http handler can use the proxy settings defined in Windows Control Panel > Internet Options > Connections > LAN Settings
        System.setProperty("java.net.useSystemProxies", "true")

        // Set before the rest of start() so code called from here can read instance.
        instance = this

        KeyringUtils.initKeyring()

        // initialise the window bringToFront helper function
        // Use Dispatchers.JavaFX as we are going to update the UI
        bringWindowToFront = {
            CoroutineScope(Dispatchers.JavaFx).launch(block = {
                stage?.toFront()
            })
        }

        stage?.apply {
            val unityMinWidth = 600.0
            val unityMinHeight = 600.0
            minWidth = unityMinWidth
            minHeight = unityMinHeight
            // A real size under the maximized state: while a modal dialog is up the window is held at
            // this size, so without it the window shrinks to its content's tiny preferred size.
            javafx.stage.Screen.getPrimary().visualBounds.also { width = it.width; height = it.height }
            isMaximized = true

            initStyle(StageStyle.DECORATED)
            title = "Welvavex Unity"
            icons.run {
                add(Image(ClassLoader.getSystemResourceAsStream("welvavex_unity_icon_20.png")))
                add(Image(ClassLoader.getSystemResourceAsStream("welvavex_unity_icon_40.png")))
            }
            isResizable = true
            isAlwaysOnTop = false

            // Scene needs a Parent root; the cast throws if buildNode returns any other node type.
            val node = BootstrapScreen().buildNode(BuildContext())
            // set the root
            scene = Scene(node as Parent)
            // show the stage
            show()

            // set the on close handler
            onCloseRequest = EventHandler {
                showPromptAndExit(it)
            }
        }

        // set required data on the navigator.
        NavigatorState.stage = stage
        // Throws if the stage is null. Both navigators get the stage before the login screen is
        // pushed.
        Navigator.stage = stage!!

        // push the login screen.
        Navigator.push(LoginScreen())
    }

    private fun showPromptAndExit(windowEvent: WindowEvent) {
        val stageController = StageController.getInstance()
        val alert = stageController.createAlert().apply alertApply@{
            animation = JFXAlertAnimation.CENTER_ANIMATION
            setContent(JFXDialogLayout().apply {
                actions += JFXButton(getText(R.string.ok)).apply {
                    onAction = EventHandler {
                        this@alertApply.hideWithAnimation()
                        Platform.exit()
                        // Ends the JVM even if other non-daemon threads are still running.
                        exitProcess(0)
                    }
                }
                actions += JFXButton(getText(R.string.cancel)).apply {
                    onAction = EventHandler {
                        // The close request handler is still running during showAndWait, so
                        // consuming here keeps the window open.
                        windowEvent.consume()
                        this@alertApply.hideWithAnimation()
                    }
                }
                setBody(
                    Label(getText(R.string.exit_app_prompt))
                )
                setHeading(
                    Label(getText(R.string.exit_app_prompt_title))
                )
            })
            // set the alert modality
            initModality(Modality.APPLICATION_MODAL)
        }
        // Blocks until the alert is hidden, so the close request waits for the user's choice.
        alert.showAndWait()
    }
}
