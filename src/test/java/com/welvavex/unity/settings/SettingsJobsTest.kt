/*
 * Drives the settings screen end to end against the running test app and its local HTTP server.
 * Each test starts or signs in through TestApp, opens settings with openSettings, then acts either
 * by clicking settings items on the FX thread or by posting a DialogConfirmEvent through confirm,
 * as if a dialog had been answered. It then checks preferences, the global database file or the
 * server's artifact listing. openSettings needs a started app, and the signed-in path also needs a
 * signed-in user. closeSettings pops the pushed screen so the next test starts from the screen
 * underneath.
 */
package com.welvavex.unity.settings

import android.os.Bundle
import com.welvavex.common.db.DatabaseManager
import com.welvavex.common.util.DBPrefUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.ws.SyncTest
import com.welvavex.unity.TestApp.nodes
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.forms.FormJobsTest
import com.welvavex.unity.ui.LoginManager
import com.welvavex.unity.ui.login.FxLoginManager
import com.welvavex.unity.ui.login.LoginScreen
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.login.FxLoginManagerHelper
import com.welvavex.unity.ui.settings.SettingsScreen
import com.welvavex.unity.util.getText
import com.welvavex.util.android.task.UploadFilesTask
import javafx.application.Platform
import javafx.scene.control.Labeled
import org.greenrobot.eventbus.EventBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

class SettingsJobsTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()
    }

    /** The settings from the drawer of a signed-in user's app, or from the login screen's gear (signed out first). */
    private fun openSettings(fromApp: Boolean) {
        // Signed-out path: it logs out only if the login screen is not already showing, then waits
        // for it, because the gear's settings screen is pushed from the login screen.
        if (!fromApp) {
            TestApp.onFx { if (Navigator.visibleScreen() !is LoginScreen) State.getInstance().logout(true) }
            TestApp.waitFor { Navigator.visibleScreen() is LoginScreen }
        }
        TestApp.onFx {
            // The in-app path pushes a settings screen with the app-accessed options over whatever
            // is visible, without signing out, so the caller must already be signed in.
            if (fromApp) Navigator.push(SettingsScreen(SettingsUtils.makeAppAccessedSettings()))
            else FxLoginManagerHelper.pushLoginSettingsScreen()
        }
        // Waiting here keeps callers from reading option groups before the FX push has taken
        // effect.
        TestApp.waitFor { Navigator.visibleScreen() is SettingsScreen }
    }

    private fun closeSettings() = TestApp.onFx { Navigator.pop() }

    /**
     * The event's tag picks which settings action handles it, and the typed text travels under
     * DIALOG_TAG_TEXT_INPUT. A null input stores a null text, as for a dialog with no field.
     */
    private fun confirm(tag: String, input: String? = null) = TestApp.onFx {
        EventBus.getDefault().post(DialogConfirmEvent<Any>(tag, Bundle().apply { putString(BaseUiUtils.DIALOG_TAG_TEXT_INPUT, input) }))
    }

    /** Names of the artifacts the stand-in holds, read as alice. */
    private fun artifactNames(): String {
        // Callers count "bak-" pieces in this text: a listing with two such names splits into 3
        // parts, so a new backup raises the count to 4.
        val c = URL("${TestApp.baseUrl}/artifacts/artifacts?platform=3").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pass".toByteArray()))
        return c.inputStream.bufferedReader().readText()
    }

    @Test
    fun settingsAndAboutFromTheLoginGearKeepAChangedSetting() {
        TestApp.start()
        openSettings(false)
        // The option groups are read on the FX thread and then searched off it. The same item
        // objects are clicked later.
        val groups = TestApp.onFx { (Navigator.visibleScreen() as SettingsScreen).optionGroups }
        assertTrue(groups.any { it.title == com.welvavex.unity.util.getText(R.string.pr_about_title) })
        // About, Maps copyright: the notices in an alert
        val copyright = groups.flatMap { it.subItems }.first { it.title == getText(R.string.pr_about_maps_copyright_title) }
        TestApp.onFx { copyright.click() }
        TestApp.waitFor { FormJobsTest.nodes().any { (it as? Labeled)?.text?.contains(getText(R.string.cp_okhttp_title)) == true } }
        FormJobsTest.press(getText(R.string.dialog_ok))
        // The metric item is switched off through its own change listener. The read below uses
        // true as its default, so it passes only if false was actually stored.
        val metric = groups.flatMap { it.subItems }.first { it.key == State.Prefs.pk_units_metric.name }
        TestApp.onFx { metric.settingsChangeListener.onSettingsPreferenceChanged(metric, false) }
        // Preferences live in the database: a fresh reader, as after a restart, sees the change
        assertFalse(DBPrefUtils().getBooleanPref(State.Prefs.pk_units_metric.name, true))
        // Switching it back on keeps the changed units from leaking into later tests.
        TestApp.onFx { metric.settingsChangeListener.onSettingsPreferenceChanged(metric, true) }
        closeSettings()
    }

    @Test
    fun developerSettingsAfterSevenVersionClicks() {
        TestApp.start()
        openSettings(false)
        val screen = TestApp.onFx { Navigator.visibleScreen() as SettingsScreen }
        val version = screen.optionGroups.flatMap { it.subItems }.first { it.key == State.Prefs.VERSION.name }
        // All seven clicks run in one FX call. The developer group is then found by polling the
        // manager's items.
        TestApp.onFx { repeat(7) { version.click() } }
        val dev = com.welvavex.unity.util.getText(R.string.dev_settings_title)
        // settingsManager is private, so it is read by reflection. Renaming that field breaks this
        // test only at runtime.
        val manager = SettingsScreen::class.java.getDeclaredField("settingsManager").apply { isAccessible = true }.get(screen) as SettingsManager
        TestApp.waitFor { manager.settingsItems.any { it.title == dev } }
        val directory = PrefUtils.getInstance().getStringPref(State.Prefs.pk_directory_server_url.name, null)
        // Invalid input must leave the directory URL captured above unchanged, while the valid URL
        // after it is stored exactly as typed.
        confirm(SettingsUtils.DIALOG_TAG_DIRECTORY_SERVER_URL, "not a url")
        assertEquals(directory, PrefUtils.getInstance().getStringPref(State.Prefs.pk_directory_server_url.name, null))
        confirm(SettingsUtils.DIALOG_TAG_DIRECTORY_SERVER_URL, "${TestApp.baseUrl}/directory/")
        assertEquals("${TestApp.baseUrl}/directory/", PrefUtils.getInstance().getStringPref(State.Prefs.pk_directory_server_url.name, null))
        confirm(SettingsUtils.DIALOG_TAG_DEV_PW, "dev-pass")
        assertEquals("dev-pass", PrefUtils.getInstance().getStringPref(State.Prefs.pk_dev_password.name, null))
        // Restore databases: here the backups are the live databases, which stay as they are
        val global = DatabaseManager.getInstance().get("global.db").file
        // The file length before the restore. Because the backups are the live databases, it must
        // be the same afterwards.
        val size = global.length()
        val restore = manager.settingsItems.flatMap { it.subItems }.first { it.title == getText(R.string.pr_restore_databases_confirm_title) }
        // runLater rather than onFx leaves the test thread free to press OK on the confirmation
        // dialog that the click opens.
        Platform.runLater { restore.click() }
        FormJobsTest.press(getText(R.string.ok))
        TestApp.waitFor { FormJobsTest.nodes().any { (it as? Labeled)?.text == getText(R.string.pr_databases_restored) } }
        assertEquals(size, global.length())
        // The developer password set above must survive the restore when read from the database.
        assertEquals("dev-pass", DBPrefUtils().getStringPref(State.Prefs.pk_dev_password.name, null))
        closeSettings()
    }

    @Test
    fun sendBackupsAndLogsToSupport() {
        SyncTest.signIn()
        // Precondition: the log file has content, so the send has a log to include.
        assertTrue(LogUtils.getLogFile().length() > 0)
        openSettings(true)
        val before = artifactNames().split("bak-").size
        confirm(SettingsUtils.DIALOG_TAG_SEND_BACKUP_FILES)
        // The count must rise above the one taken before sending. Polling covers the upload
        // finishing in the background.
        TestApp.waitFor(120) { artifactNames().split("bak-").size > before }
        closeSettings()
    }

    /**
     * Uploads one small temp zip synchronously and returns true when the task reports no error.
     * The task's sticky event is removed afterwards so it is not delivered to later EventBus
     * subscribers.
     */
    private fun upload(credentials: Credentials): Boolean {
        val f = File.createTempFile("upload-", ".zip").apply { writeText("backup") }
        return UploadFilesTask("${TestApp.baseUrl}/artifacts/", R.string.ws_file_upload_progress_message, listOf(f), false, credentials, true)
            .runSynchronously().isError.not()
            .also { EventBus.getDefault().removeStickyEvent(UploadFilesTask::class.java) }
    }

    @Test
    fun uploadWithoutTenantGoesToTheTransfersService() {
        TestApp.start()
        // The older multipart transfer, with the password
        assertTrue(upload(Credentials("alice", "alice-pass")))
    }

    @Test
    fun uploadWithTenantGetsAnUploadAddressFirst() {
        SyncTest.signIn()
        // The third argument, "demo", sets a tenant. The temp file's name begins with "upload-",
        // so finding that prefix in the listing shows the file arrived.
        assertTrue(upload(Credentials("alice", "alice-pass", "demo", false, null, null)))
        assertTrue(artifactNames().contains("upload-"))
    }
}
