package com.welvavex.unity

import com.sun.net.httpserver.HttpServer
import com.welvavex.common.util.PrefUtils
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.stage.Stage
import javafx.scene.control.Labeled
import javafx.stage.PopupWindow
import javafx.stage.Window
import javafx.stage.WindowEvent
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appchooser.AppChooserScreen
import com.welvavex.unity.ui.login.LoginScreen
import com.welvavex.unity.ws.SyncManager
import standin.StandInServers
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Starts, once per test JVM, what every test runs in: a home folder of its own, the stand-in
 * servers on a free port, the program's own initialisation, the JavaFX toolkit and the program's
 * window on the login screen, pointed at the stand-in directory through the program's setting.
 */
object TestApp {
    lateinit var servers: HttpServer
    lateinit var stage: Stage
    /** The screen showing right after the program started. */
    var firstScreen: Any? = null

    val baseUrl: String get() = "http://127.0.0.1:${servers.address.port}"

    @Synchronized
    fun start() {
        if (this::servers.isInitialized) return
        System.setProperty("user.home", Files.createTempDirectory("unity-home").toString())
        // The program's initialisation first, as at its start: the stand-ins' own logging would
        // otherwise set up the logger before the program points it at its log file
        AppLaunch.initialize(false)
        servers = StandInServers.start(0, Paths.get("stubs", "seed"))
        // The map's address search asks the world geocoder: the stand-in's takes its place
        System.setProperty("arcgisruntime.worldGeocoder", "$baseUrl/geocode/arcgis/rest/services/World/GeocodeServer")
        PrefUtils.getInstance().setStringPref(State.Prefs.pk_directory_server_url.name, "$baseUrl/directory/")
        val started = CountDownLatch(1)
        Platform.startup { started.countDown() }
        started.await(30, TimeUnit.SECONDS)
        onFx {
            stage = Stage()
            UnityApplication().start(stage)
            firstScreen = com.welvavex.unity.ui.Navigator.visibleScreen()
        }
    }

    /**
     * Brings the program, whatever the test classes before left, to where a test class begins: its
     * window alone (no dialog, menu or other window left open), no sync running, and the app
     * chooser of the signed-in user, or the login screen. Each class that drives the program calls
     * it first, so that no class depends on the order the classes run in.
     */
    fun home() {
        start()
        // Each window left open is asked to close, as its close button does: a dialog then ends as
        // when the user dismisses it (a dialog's showAndWait holds the JavaFX thread in a nested loop
        // until then, and what follows it may open the next). A popup, or a window that stays, is hidden.
        fun others() = Window.getWindows().filter { it !== Navigator.stage && it.isShowing }
        val asked = mutableSetOf<Window>()
        val end = System.currentTimeMillis() + 60_000
        while (onFx { others().isNotEmpty() }) {
            check(System.currentTimeMillis() < end) { "windows left open: ${onFx { others() }}" }
            onFx {
                others().forEach {
                    if (it is PopupWindow || it in asked) it.hide()
                    else {
                        val texts = it.scene?.root?.let { r -> nodes(r).mapNotNull { n -> (n as? Labeled)?.text }.filter { t -> t.isNotBlank() }.take(4).toList() }
                        println("TestApp.home: closing a window left open: $texts")
                        it.fireEvent(WindowEvent(it, WindowEvent.WINDOW_CLOSE_REQUEST))
                        asked.add(it)
                    }
                }
            }
            Thread.sleep(1000)
        }
        waitFor(120) { SyncManager.getInstance().requestLock(false).also { if (it) SyncManager.getInstance().releaseLock() } }
        onFx {
            when {
                State.getInstance().currentUserId >= 0 && Navigator.find { it is AppChooserScreen } != null -> Navigator.popTo(AppChooserScreen::class.java)
                State.getInstance().currentUserId < 0 && Navigator.find { it is LoginScreen } != null -> Navigator.popTo(LoginScreen::class.java)
                else -> State.getInstance().logout(true)
            }
        }
        waitFor { Navigator.visibleScreen().let { it is AppChooserScreen || it is LoginScreen } }
    }

    /** Runs the block on the JavaFX thread and waits for its result. */
    fun <T> onFx(block: () -> T): T {
        var result: Result<T>? = null
        val done = CountDownLatch(1)
        Platform.runLater {
            result = runCatching(block)
            done.countDown()
        }
        check(done.await(60, TimeUnit.SECONDS)) { "JavaFX thread did not answer" }
        return result!!.getOrThrow()
    }

    /** Waits until the condition holds, checking it on the JavaFX thread. */
    fun waitFor(seconds: Long = 60, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            if (onFx(condition)) return
            Thread.sleep(200)
        }
        throw AssertionError("condition not met in $seconds s")
    }

    /** The node and every node under it. */
    fun nodes(n: Node): Sequence<Node> =
        sequenceOf(n) + ((n as? Parent)?.childrenUnmodifiable?.asSequence()?.flatMap { nodes(it) } ?: emptySequence())
}
