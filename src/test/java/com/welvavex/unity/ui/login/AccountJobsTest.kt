package com.welvavex.unity.ui.login

import android.os.Bundle
import com.welvavex.common.db.CommonDatabaseHelper
import com.welvavex.common.db.DatabaseManager
import com.welvavex.common.model.global.DeviceUsers
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.BaseAgoUtils
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.ws.SyncTest
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.sql.ConfigDatabaseHelper
import com.welvavex.unity.model.config.UnityConfigSync
import com.welvavex.unity.settings.SettingsUtils
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.LoginManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.settings.SettingsScreen
import com.welvavex.unity.ui.utils.KeyringUtils
import javafx.event.Event
import javafx.scene.control.ButtonBase
import javafx.scene.control.Labeled
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.web.WebView
import javafx.stage.Stage
import javafx.stage.Window
import org.greenrobot.eventbus.EventBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.sql.DriverManager
import javafx.application.Platform as FxPlatform

/** Sign-in jobs of the login screen: data-upgrade resync, support-token and ArcGIS sign-in, the EULA. */
class AccountJobsTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()
    }

    private val mgr get() = LoginManager.instance as FxLoginManager

    private fun buttons(text: String) = Window.getWindows().toList().filter { it.isShowing }
        .flatMap { it.scene?.root?.lookupAll("*") ?: emptySet() }
        .filterIsInstance<ButtonBase>().filter { (it as Labeled).text.equals(text, true) && it.isVisible && !it.isDisabled }

    private fun press(text: String) {
        TestApp.waitFor { buttons(text).isNotEmpty() }
        FxPlatform.runLater { buttons(text).first().fire() }
    }

    private fun toLoginScreen() {
        TestApp.start()
        TestApp.onFx { if (Navigator.visibleScreen() !is LoginScreen) State.getInstance().logout(true) }
        TestApp.waitFor { Navigator.visibleScreen() is LoginScreen }
    }

    private fun signIn(user: String, password: String) {
        toLoginScreen()
        TestApp.onFx { mgr.organisation!!.text = "demo"; mgr.onNextClick() }
        TestApp.waitFor { mgr.usernamePasswordContainer!!.isVisible && mgr.usernamePasswordContainer!!.opacity == 1.0 }
        // The program may answer with a modal dialog, which holds the FX call until it closes
        FxPlatform.runLater { mgr.username!!.text = user; mgr.password!!.text = password; mgr.onLoginClick() }
    }

    /** Other tests take a signed-in user to be alice signed in with her password. */
    private fun signOut() = TestApp.onFx { State.getInstance().logout(true) }

    /** The "token" of a stand-in server's JSON reply to a form POST or a bearer GET. */
    private fun call(path: String, form: String?, bearer: String?): String {
        val c = URL(TestApp.baseUrl + path).openConnection() as HttpURLConnection
        bearer?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        form?.let { c.doOutput = true; c.outputStream.write(it.toByteArray()) }
        return Regex("\"token\"\\s*:\\s*\"([^\"]+)\"").find(c.inputStream.bufferedReader().readText())!!.groupValues[1]
    }

    private fun signedIn() = State.getInstance().currentUserId >= 0 && Navigator.visibleScreen() !is LoginScreen

    @Test
    fun olderStoredDatabaseAsksForAResyncWhichClearsAndSyncsAgain() {
        SyncTest.signIn()
        val file = DatabaseManager.getInstance().get(ConfigDatabaseHelper.CONFIG_DATABASE_NAME).file
        signOut()
        // alice's config database as version 153 left it: no asset type table yet
        DriverManager.getConnection("jdbc:sqlite:$file").use {
            it.createStatement().execute("DROP TABLE assettype")
            it.createStatement().execute("PRAGMA user_version = 153")
        }
        signIn("alice", "alice-pass") // opening it upgrades it, and the upgrade recommends a config resync
        press("OK")
        TestApp.waitFor(120) { !CommonDatabaseHelper.isUserHelperInitialized() } // cleared, and the user signed out
        FxPlatform.runLater { mgr.username!!.text = "alice"; mgr.password!!.text = "alice-pass"; mgr.onLoginClick() }
        TestApp.waitFor(180) { signedIn() }
        assertEquals(UnityConfigSync.UpgradeRequired.NOT_REQUIRED, ConfigData.queryLastConfigSync()!!.upgradeRequired)
    }

    @Test
    fun supportTokenLinkFromTheDeveloperSettingsSignsIn() {
        toLoginScreen()
        // The support desk's token for alice, as the data server issues it for a portal sign-in
        val portalToken = call("/portal/sharing/generateToken", "username=alice&password=alice-pass&f=json", null)
        val token = call("/data/login/oauth-callback?state=tenant%3Ddemo%26idp%3D1", null, portalToken)
        TestApp.onFx { FxLoginManagerHelper.pushLoginSettingsScreen() }
        TestApp.waitFor { Navigator.visibleScreen() is SettingsScreen }
        TestApp.onFx {
            // The dialog of the developer settings' "Support Token URL" item, confirmed with the pasted link
            // (the program offers that item on Windows and macOS only)
            EventBus.getDefault().post(DialogConfirmEvent<Any>(SettingsUtils.DIALOG_TAG_PASTE_SUPPORT_TOKEN_DIALOG, Bundle().apply {
                putString(BaseUiUtils.DIALOG_TAG_TEXT_INPUT, "${TestApp.baseUrl}/support?token=$token&orgUrl=${TestApp.baseUrl}/data/&org=demo")
            }))
        }
        TestApp.waitFor(180) { signedIn() }
        assertEquals("alice", PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_username.name, null))
        assertEquals(token, State.getInstance().supportToken)
        assertTrue(BaseAgoUtils.instance.supportAccessToken!!.isNotEmpty()) // from the data server's oauth2/token
        signOut()
    }

    @Test
    fun arcGisSignInThroughThePortalsPageInTheProgramsWindow() {
        toLoginScreen()
        TestApp.onFx { mgr.organisation!!.text = "demo"; mgr.onNextClick() }
        TestApp.waitFor { mgr.usernamePasswordContainer!!.isVisible && buttons("Sign in with Demo Portal").isNotEmpty() }
        TestApp.onFx {
            Event.fireEvent(buttons("Sign in with Demo Portal").first(), MouseEvent(MouseEvent.MOUSE_CLICKED, 0.0, 0.0, 0.0, 0.0,
                MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, true, null))
        }
        val page = { Window.getWindows().filterIsInstance<Stage>().firstOrNull { it.title == "Login with ArcGIS" }?.scene?.root as WebView? }
        TestApp.waitFor { page()?.engine?.document?.getElementsByTagName("form")?.length == 1 }
        TestApp.onFx {
            page()!!.engine.executeScript("document.forms[0].username.value='alice';" +
                "document.forms[0].password.value='alice-pass';document.forms[0].submit()")
        }
        TestApp.waitFor(180) { signedIn() }
        assertEquals("Arcgis Enterprise", State.getInstance().getLoginType())
        assertTrue(KeyringUtils.retrievePassword("ArcGIS-Credentials").contains("alice"))
        signOut()
        // Kept for the device user, it would send later uploads of alice through the portal again
        DeviceUsers.updateSsoProviderNameForOrg("demo", null)
    }

    @Test
    fun ssoBrowserDialogClosesOnTheJavaFxThreadOnceTheRedirectIsReached() {
        TestApp.start()
        // Whether each step of the dialog's closing ran on the JavaFX thread
        val onFx = java.util.concurrent.CopyOnWriteArrayList<Boolean>()
        val dialog = TestApp.onFx {
            FxUserAgentDialog().apply {
                setOnHiding { onFx.add(FxPlatform.isFxApplicationThread()) }
                setOnHidden { onFx.add(FxPlatform.isFxApplicationThread()) }
                show()
            }
        }
        // As the sign-in asks for the code, off the JavaFX thread; the page lands on the redirect address at once
        val redirect = URI("${TestApp.baseUrl}/sso/redirect")
        assertEquals("demo-code", dialog.requestAuthorizationCode(URI("$redirect?code=demo-code"), redirect).code)
        TestApp.waitFor { !dialog.isShowing }
        assertEquals(listOf(true), onFx.distinct())
    }

    @Test
    fun eulaDisagreeOnlyClosesAndAgreeSignsIn() {
        signIn("bob", "bob-pass")
        press("Disagree")
        TestApp.waitFor { buttons("Disagree").isEmpty() }
        assertTrue(State.getInstance().currentUserId < 0)
        assertTrue(TestApp.onFx { Navigator.visibleScreen() is LoginScreen })
        signIn("bob", "bob-pass")
        press("Agree")
        TestApp.waitFor(180) { signedIn() }
        assertNotEquals(-1L, State.getInstance().currentUserId)
        signOut()
    }
}
