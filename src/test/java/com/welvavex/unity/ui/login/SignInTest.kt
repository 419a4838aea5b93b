/*
 * Drives the login screen end to end by setting FxLoginManager's fields and calling its
 * onChangeOrganisation, onNextClick and onLoginClick handlers on the FX thread, then polling with
 * TestApp.waitFor until the screen, an error label or stored data reaches the expected state. The
 * private helpers build on each other: toLoginScreen starts the program and logs out if another
 * screen shows, enterOrganisation submits a name on the organisation card, signIn submits
 * credentials for "demo", and signedInAlice waits for the app chooser. Tests share the program's
 * singletons (State, ConfigData, TokenManager, Navigator), so each reaches its start state through
 * these helpers.
 */
package com.welvavex.unity.ui.login

import com.welvavex.common.Platform
import com.welvavex.common.model.global.Organisation
import com.welvavex.common.model.global.OrganisationList
import com.welvavex.common.util.StringUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.data.Token
import com.welvavex.unity.kotlinutils.deepCopy
import com.welvavex.unity.db.config.UserData
import com.welvavex.unity.ui.LoginManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appchooser.AppChooserScreen
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ws.TaskFactory
import com.welvavex.util.android.task.SimpleTaskResult
import javafx.scene.control.ButtonBase
import javafx.scene.control.Labeled
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.net.URL
import java.util.Date
import javafx.application.Platform as FxPlatform

/** Start, sign-in and app shell jobs, run through the login screen's own manager against the stand-ins. */
class SignInTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()
    }

    /**
     * A getter, not a stored value, so each use reads LoginManager.instance afresh; the cast
     * throws ClassCastException if the current manager is not an FxLoginManager.
     */
    private val mgr get() = LoginManager.instance as FxLoginManager
    /**
     * Assertions compare against the program's own text for a resource id, the same message the
     * screen shows, rather than a copied literal.
     */
    private fun text(id: Int) = Platform.getInstance().getString(id)

    /** The visible labels and buttons with this text in every window (call on the FX thread). */
    private fun labeled(text: String) =
        Window.getWindows().toList().flatMap { it.scene?.root?.lookupAll("*") ?: emptySet() }
            .filterIsInstance<Labeled>().filter { it.text.equals(text, true) && it.isVisible }

    private fun press(text: String) {
        TestApp.waitFor { labeled(text).any { it is ButtonBase && !it.isDisabled } }
        FxPlatform.runLater { labeled(text).filterIsInstance<ButtonBase>().first { !it.isDisabled }.fire() }
    }

    /**
     * logout(true) is called only when another screen is showing, and the wait then covers the
     * navigation back to the login screen.
     */
    private fun toLoginScreen() {
        TestApp.start()
        TestApp.onFx { if (Navigator.visibleScreen() !is LoginScreen) State.getInstance().logout(true) }
        TestApp.waitFor { Navigator.visibleScreen() is LoginScreen }
    }

    /**
     * The outcome is not awaited here. Waiting for the username/password container to be hidden
     * means the organisation card is in front before its field is filled.
     */
    private fun enterOrganisation(name: String) {
        toLoginScreen()
        TestApp.onFx { mgr.onChangeOrganisation() }
        TestApp.waitFor { !mgr.usernamePasswordContainer!!.isVisible } // the card turn has ended
        TestApp.onFx { mgr.organisation!!.text = name; mgr.onNextClick() }
    }

    /**
     * Always the "demo" organisation. The opacity check waits for the fade-in to end, so the
     * fields are filled only once the card is fully shown; callers check whether the sign-in
     * worked.
     */
    private fun signIn(user: String, password: String) {
        enterOrganisation("demo")
        TestApp.waitFor { mgr.usernamePasswordContainer!!.isVisible && mgr.usernamePasswordContainer!!.opacity == 1.0 }
        TestApp.onFx { mgr.username!!.text = user; mgr.password!!.text = password; mgr.onLoginClick() }
    }

    /**
     * Uses a longer limit than the other waits, as reaching the chooser takes the whole sign-in.
     */
    private fun signedInAlice() {
        signIn("alice", "alice-pass")
        TestApp.waitFor(180) { Navigator.visibleScreen() is AppChooserScreen }
    }

    @Test
    fun organisationIsLookedUpAndBadOnesGetTheProgramsMessage() {
        // An empty name and an unknown one must both show er_no_organisation; each pass goes back
        // through toLoginScreen, so the second check does not depend on the screen the first left.
        for (bad in listOf("", "no-such-org")) {
            enterOrganisation(bad)
            TestApp.waitFor { mgr.errorText1!!.isVisible && mgr.errorText1!!.text == text(R.string.er_no_organisation) }
        }
        // A known organisation moves on to the credentials card and leaves its look-up in
        // DeviceGlobalData, with a URL.
        enterOrganisation("demo")
        TestApp.waitFor { mgr.usernamePasswordContainer!!.isVisible }
        assertNotNull(DeviceGlobalData.getOrganisation("demo")?.url)
    }

    /** The directory server's reply to the organisation look-up the program makes for "demo". */
    private fun directoryOrganisations(): String {
        // Starting the program first means TestApp.baseUrl points at a running server; the reply
        // comes back as raw JSON.
        TestApp.start()
        return URL(TestApp.baseUrl + "/directory/deployments?name=demo").readText()
    }

    @Test
    fun theDirectorysOrganisationArrayDecodesIntoAnOrganisationList() {
        // ignoreUnknownKeys lets the decode pass when the reply carries fields OrganisationList
        // does not declare.
        val organisations = Json { ignoreUnknownKeys = true }.decodeFromString(OrganisationList.serializer(), directoryOrganisations())
        assertEquals("demo", organisations.first().description)
    }

    @Test
    fun anOrganisationWithItsSignInConfigurationsCopiesAsJavaSerializable() {
        // The same reply decoded as a plain list of Organisation; deepCopy must keep the nested
        // ssoConfig list intact.
        val organisation = Json { ignoreUnknownKeys = true }
            .decodeFromString(ListSerializer(Organisation.serializer()), directoryOrganisations()).first()
        assertEquals(1, organisation.ssoConfig!!.size)
        assertEquals("Demo Portal", deepCopy(organisation)!!.ssoConfig!!.first().providerName)
    }

    @Test
    fun passwordSignInReachesTheAppChooserAndAgainFromTheStoredHash() {
        // A wrong password must leave a non-blank message in errorText2 and the login screen
        // showing.
        signIn("alice", "wrong")
        TestApp.waitFor { mgr.errorText2!!.isVisible && !mgr.errorText2!!.text.isNullOrBlank() }
        assertTrue(Navigator.visibleScreen() is LoginScreen)
        // The second sign-in goes through toLoginScreen's logout first, so it repeats the whole
        // flow with the hash now stored in ConfigData.
        signedInAlice()
        assertTrue(StringUtils.passwordMatches("alice-pass", ConfigData.nameUsers["alice"]!!.localPasswordHash))
        signedInAlice()
    }

    @Test
    fun storedPasswordHashIsSaltedAndAnOlderPlainOneStillSignsIn() {
        signedInAlice()
        val alice = ConfigData.nameUsers["alice"]!!
        // The stored hash must differ from the plain sha256 of the password.
        assertNotEquals(StringUtils.sha256("alice-pass"), alice.localPasswordHash)
        // A database written before the salted hash holds the plain sha256; the local check takes it
        UserData.updatePwdHash(alice.id, StringUtils.sha256("alice-pass"))
        TestApp.onFx { State.getInstance().logout(true) }
        signedInAlice()
        // Signing in against the plain hash succeeds and leaves that plain value stored, not
        // rewritten.
        assertEquals(StringUtils.sha256("alice-pass"), ConfigData.nameUsers["alice"]!!.localPasswordHash)
    }

    @Test
    fun chooseAppThenSwitchAppAndLogOut() {
        signedInAlice()
        TestApp.waitFor { labeled("Hydrant Inspections").isNotEmpty() }
        // The label sits two levels inside the tile's button, hence parent.parent; the cast fails
        // if the tile's layout changes.
        FxPlatform.runLater { (labeled("Hydrant Inspections").first().parent.parent as ButtonBase).fire() } // the tile
        TestApp.waitFor(120) { Navigator.visibleScreen() is AppScreen }
        TestApp.onFx { Navigator.pop() } // the drawer's Apps item
        TestApp.waitFor { Navigator.visibleScreen() is AppChooserScreen }
        TestApp.onFx { State.getInstance().logout(true) } // the drawer's Logout item
        TestApp.waitFor { Navigator.visibleScreen() is LoginScreen }
    }

    @Test
    fun tokenExpiresTwentySecondsEarlyAndIsFetchedAgain() {
        signedInAlice()
        // 19 s left counts as expired and 60 s does not, which brackets the twenty-second margin.
        val token = Token().setExpires(Date(System.currentTimeMillis() + 19000))
        assertTrue(token.isExpired(Date()))
        assertFalse(Token().setExpires(Date(System.currentTimeMillis() + 60000)).isExpired(Date()))
        val tm = com.welvavex.unity.ws.TokenManager.getInstance()
        val old = tm.getToken(State.getInstance().credentials)
        // Re-wraps the current token string with the near expiry, so the next getToken sees it
        // expired and must fetch another; the last check is on the replacement's expiry, not only
        // that some token came back.
        tm.setToken(token.setToken(old))
        val fresh = tm.getToken(State.getInstance().credentials)
        assertNotNull(fresh)
        assertFalse(tm.tokenObject.isExpired(Date()))
    }

    @Test
    fun serverVersionIsReadAndCheckedAgainstTheSupportedRange() {
        signedInAlice()
        // Reads the live server's version through the program's own task, which must pass; "1.6"
        // and "21.0" must both be rejected.
        val result = TaskFactory.createServerVersionTask("version", State.getInstance().taskResultStore)
            .runSynchronously() as SimpleTaskResult
        assertTrue(State.getInstance().checkServerVersionOk(result.payload))
        assertFalse(State.getInstance().checkServerVersionOk("1.6"))
        assertFalse(State.getInstance().checkServerVersionOk("21.0"))
    }

    @Test
    fun changingOrganisationLogsOutAndForgetsTheUser() {
        signedInAlice()
        // The chooser is showing, so toLoginScreen logs out before the bad name is entered;
        // currentUserId must then be -1 and no username preference remain.
        enterOrganisation("no-such-org")
        TestApp.waitFor { mgr.errorText1!!.isVisible }
        assertEquals(-1L, State.getInstance().currentUserId)
        assertEquals(null, com.welvavex.common.util.PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_username.name, null))
    }
}
