/*
 * Checks configuration sync, work-order pulls, basemap loading and artifact downloads, and holds
 * the helpers the other sync tests share. signIn types into the login manager's fields only when
 * no user is signed in, so tests can call it freely and reuse one session. server gets its own
 * token and calls the data API as a second client, and syncNow waits for any running sync, clears
 * the last SyncCompleteEvent and triggers a new sync, returning its event. The helpers lean on
 * process-wide singletons (State, SyncManager, the default EventBus), so they assume one test runs
 * at a time.
 */
package com.welvavex.unity.ws

import com.welvavex.unity.State
import com.welvavex.unity.SyncCompleteEvent
import com.welvavex.util.FxUiUtils
import org.greenrobot.eventbus.EventBus
import com.welvavex.unity.TestApp
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.UserData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.config.OrganisationalUnit
import com.welvavex.unity.model.config.Artifact
import com.welvavex.unity.model.config.ArtifactType
import java.io.File
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ws.AsyncFileDownloadTask
import kotlinx.coroutines.runBlocking
import com.welvavex.unity.ui.LoginManager
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.mapmanager.FxFeatureServicesManager
import com.welvavex.unity.ui.login.FxLoginManager
import com.welvavex.unity.ui.login.LoginScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.net.HttpURLConnection
import java.net.URL

class SyncTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()

        /** Signs alice in through the login screen's own manager unless someone is signed in. */
        fun signIn(): Long {
            TestApp.start()
            // The user id is read on the FX thread; a negative id means nobody is signed in, and
            // only then is the login flow driven.
            if (TestApp.onFx { State.getInstance().currentUserId } < 0) {
                // Waits for the FX manager as well as the screen, since the handlers below are
                // called on it directly.
                TestApp.waitFor { Navigator.visibleScreen() is LoginScreen && LoginManager.instance is FxLoginManager }
                TestApp.onFx {
                    val m = LoginManager.instance as FxLoginManager
                    m.organisation!!.text = "demo"
                    m.onNextClick()
                }
                TestApp.waitFor { (LoginManager.instance as FxLoginManager).usernamePasswordContainer!!.isVisible }
                TestApp.onFx {
                    val m = LoginManager.instance as FxLoginManager
                    m.username!!.text = "alice"
                    m.password!!.text = "alice-pass"
                    m.onLoginClick()
                }
                TestApp.waitFor(120) { State.getInstance().currentUserId >= 0 && Navigator.visibleScreen() !is LoginScreen }
            }
            // Returns the current user's id in either branch, whether or not this call did the
            // sign-in.
            return State.getInstance().currentUserId
        }

        /** Calls the data server stand-in as alice from another device; returns the reply body. */
        fun server(method: String, path: String, body: String): String {
            // doOutput is set for every method, so a body is always written, even when empty.
            fun call(m: String, p: String, b: String, token: String?): String {
                val c = URL("${TestApp.baseUrl}/data/$p").openConnection() as HttpURLConnection
                c.requestMethod = m
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                c.outputStream.use { it.write(b.toByteArray()) }
                return c.inputStream.use { String(it.readBytes()) }
            }
            // Posts alice's credentials for tenant demo with no Authorization header and takes the
            // first "token" string in the reply; a reply without one fails at the !! with a
            // NullPointerException.
            val token = Regex("\"token\"\\s*:\\s*\"([^\"]+)\"").find(
                call("POST", "tokens?f=json", """{"username":"alice","password":"alice-pass","tenant":"demo"}""", null))!!.groupValues[1]
            // A fresh token on every call, apart from the program's TokenManager, so each call
            // comes from a separate client.
            return call(method, path, body, token)
        }

        /** Runs Sync now as the drawer does, waiting for the sync's completion. */
        fun syncNow(): SyncCompleteEvent {
            val bus = EventBus.getDefault()
            // Polls until the sync lock can be taken and releases it at once, so no earlier sync
            // is still running; otherwise its event could be mistaken for this sync's.
            TestApp.waitFor(120) { SyncManager.getInstance().requestLock(false).also { if (it) SyncManager.getInstance().releaseLock() } }
            // Clearing the sticky event means the wait below sees only the event this trigger
            // produces.
            bus.removeStickyEvent(SyncCompleteEvent::class.java)
            TestApp.onFx { FxUiUtils.getInstance().triggerSync() }
            TestApp.waitFor(120) { bus.getStickyEvent(SyncCompleteEvent::class.java) != null }
            return bus.getStickyEvent(SyncCompleteEvent::class.java)
        }
    }

    @Test
    fun configSyncAtSignInFillsTheConfiguration() {
        val userId = signIn()
        // Sign-in's config sync must have filled users, modules 101 and 102 for alice, the
        // work-order type, form, status, a global parameter and two organisational units.
        assertNotNull(ConfigData.nameUsers["bob"])
        assertTrue(ConfigData.queryModuleIdsForUser(false, userId).containsAll(listOf(101L, 102L)))
        assertNotNull(ConfigData.getWorkOrderType(201))
        assertNotNull(ConfigData.getFormDefinition(302))
        assertNotNull(ConfigData.workOrderStatuses[1L])
        assertNotNull(ConfigData.getGlobalParameter(null, "CITYWORKS_API_URL"))
        assertEquals(2, OrganisationalUnit.queryAllOrganisationalUnitIds(false).size)
    }

    @Test
    fun aUserSavedAsSignedInBeforeReadsBackSo() {
        signIn()
        val bob = UserData.findByName("bob")
        // Re-inserts bob with nulls in four field places and true as the last argument; the
        // reloaded row must then report haveLoggedIn as true.
        UserData(bob.id, bob.username, bob.displayName, bob.passwordExpiry, bob.localPasswordHash, bob.localFullUsername,
            null, null, null, null, bob.isActive, bob.isSupervisor, bob.isTechnician, bob.isRTUManager, true).insert(false)
        assertTrue(UserData.findByName("bob").haveLoggedIn())
    }

    @Test
    fun syncNowPullsWhatTheServerAddsAndChanges() {
        signIn()
        // The negative ids ask the server to number the new records; the first id in the reply is
        // taken as the work order's.
        val pushed = server("PUT", "workorders?patch&audits=true&platform=5",
            """{"workOrders":[{"id":-77,"geometry":"4326;POINT (-0.1 51.5)","workOrderType":202,"workOrderStatus":1,"workOrderPriority":1,"assignedTo":1001,"notes":"Added elsewhere","address":{"id":-78,"address1":"1 Test Street"},"forms":[]}]}""")
        val id = Regex("\"id\"\\s*:\\s*(\\d+)").find(pushed)!!.groupValues[1].toLong()
        assertTrue(!syncNow().syncResult.isError)
        assertEquals("Added elsewhere", DomainItem.findByServerId(id)!!.notes)

        // A patch with only id and notes must reach the device on the next sync, replacing the
        // pulled notes.
        server("PUT", "workorders?patch&audits=true&platform=5",
            """{"workOrders":[{"id":$id,"notes":"Changed elsewhere","forms":[]}]}""")
        assertTrue(!syncNow().syncResult.isError)
        assertEquals("Changed elsewhere", DomainItem.findByServerId(id)!!.notes)
    }

    @Test
    fun appMapLoadsItsConfiguredBasemap() {
        signIn()
        // Launches module 101 directly through the chooser manager instead of its tile.
        TestApp.onFx { AppChooserManager.getInstance().launchApp(101, null, null) }
        TestApp.waitFor { Navigator.visibleScreen() is AppScreen && FxFeatureServicesManager.basemapDefinition != null }
        assertTrue(FxFeatureServicesManager.basemapDefinition!!.basemapUrl.endsWith("/Streets/MapServer"))
    }

    @Test
    fun artifactDownloadResumesAPartFileAndUnzips() {
        signIn()
        // As the artifact list gives it: a download offered in the program (ReceiverJobsTest) stores the signed address of a refresh
        val artifact = Artifact.findByType(ArtifactType.Type.GeoidGridFile).first().apply { url = null }
        val dir = File(State.getInstance().offlineGeoidGridFilePath).apply { mkdirs() }
        // Removes any installed file so the result comes from this download.
        File(dir, artifact.fileName).delete()
        // Fetches the whole zip directly and writes its first half as the .zip.tmp part file, so
        // the task has to supply the rest for the archive to come out whole.
        val c = URL("${TestApp.baseUrl}/artifacts/transfers/${artifact.id}").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + com.welvavex.unity.ws.TokenManager.getInstance().token)
        val zip = c.inputStream.use { it.readBytes() }
        File(dir, artifact.fileName + ".zip.tmp").writeBytes(zip.copyOf(zip.size / 2))
        val result = ArtifactDownloadManager.createArtifactDownloadTask(artifact, State.getInstance().credentials, false).runSynchronously()
        assertTrue(!(result as com.welvavex.util.android.task.SimpleTaskResult).isError)
        // 13 bytes from offset 2 of the unzipped file must read "TNL GRID FILE", which holds only
        // if the joined archive unzipped correctly.
        assertEquals("TNL GRID FILE", String(File(dir, artifact.fileName).readBytes(), 2, 13, Charsets.US_ASCII))
    }

    @Test
    fun artifactDownloadOfAnotherSizeKeepsTheInstalledFile() {
        signIn()
        val artifact = Artifact.findByType(ArtifactType.Type.GeoidGridFile).first().apply { url = null }
        // Deletes any installed grid so the first download installs it afresh.
        val grid = File(State.getInstance().offlineGeoidGridFilePath, artifact.fileName).apply { parentFile.mkdirs(); delete() }
        fun download() = (ArtifactDownloadManager.createArtifactDownloadTask(artifact, State.getInstance().credentials, false).runSynchronously() as com.welvavex.util.android.task.SimpleTaskResult)
        assertTrue(!download().isError)
        // With the expected size one larger, the second download must fail, and the grid from the
        // first must stay in place.
        artifact.size += 1
        assertTrue(download().isError)
        assertEquals("TNL GRID FILE", String(grid.readBytes(), 2, 13, Charsets.US_ASCII))
    }

    @Test
    fun geodatabaseDownloadTheServerRefusesIsNotSavedAsDownloaded() {
        signIn()
        // The part file of an earlier run, and a file the artifact server does not hold
        val dir = File(State.getInstance().offlineGeodatabasePath).apply { mkdirs() }
        // A ten-byte part file with no finished file, for an id the server does not hold.
        File(dir, "gone.zip").delete()
        File(dir, "gone.zip.tmp").writeBytes(ByteArray(10))
        val task = AsyncFileDownloadTask("Geodatabase Download: gone", State.getInstance().taskIdGenerator,
            State.getInstance().taskResultStore as TaskResultStore<SimpleTaskResult>, "${TestApp.baseUrl}/artifacts/transfers/999999",
            dir.path, "gone.zip", null, State.getInstance().credentials, 1000)
        // Run directly inside runBlocking so the result comes back to the test.
        val result = runBlocking { task.runSuspendTask(this) }!!
        // The refusal must give an error and leave no gone.zip behind, so nothing stands as
        // downloaded.
        assertTrue(result.isError)
        assertTrue(!File(dir, "gone.zip").exists())
    }
}
