package com.welvavex.unity

import com.sun.net.httpserver.HttpServer
import com.welvavex.common.util.PrefUtils
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.stage.Stage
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
        servers = StandInServers.start(0, Paths.get("stubs", "seed"))
        // The map's address search asks the world geocoder: the stand-in's takes its place
        System.setProperty("arcgisruntime.worldGeocoder", "$baseUrl/geocode/arcgis/rest/services/World/GeocodeServer")
        AppLaunch.initialize(false)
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
