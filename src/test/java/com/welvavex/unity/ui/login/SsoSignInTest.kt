package com.welvavex.unity.ui.login

import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.data.Token
import com.welvavex.unity.ui.LoginManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appchooser.AppChooserScreen
import com.welvavex.unity.ws.TokenManager
import javafx.scene.web.WebView
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Single sign-on: organisation `sso-demo` signs in through the sign-in service's page in the
 * program's browser dialog, over TLS (the JVM trusts stubs/tls/standin-truststore.p12).
 */
class SsoSignInTest {

    companion object {
        /** The program as a class begins, whatever the classes before left. */
        @JvmStatic @BeforeAll fun begin() = TestApp.home()
    }

    private val mgr get() = LoginManager.instance as FxLoginManager

    /** The sign-in page in the program's browser dialog, once loaded (call on the FX thread). */
    private fun page() = Window.getWindows().toList().flatMap { it.scene?.root?.lookupAll("*") ?: emptySet() }
        .filterIsInstance<WebView>().firstOrNull { it.engine.document?.getElementsByTagName("form")?.length == 1 }

    private fun typeOnPage(user: String, password: String) {
        TestApp.waitFor { page() != null }
        TestApp.onFx {
            page()!!.engine.executeScript("document.forms[0].username.value='$user';" +
                "document.forms[0].password.value='$password';document.forms[0].submit()")
        }
    }

    @Test
    fun ssoSignInRefusesAWrongPasswordThenReachesTheAppChooser() {
        TestApp.start()
        TestApp.onFx { if (Navigator.visibleScreen() !is LoginScreen) State.getInstance().logout(true) }
        TestApp.waitFor { Navigator.visibleScreen() is LoginScreen }
        TestApp.onFx { mgr.onChangeOrganisation() }
        TestApp.waitFor { !mgr.usernamePasswordContainer!!.isVisible } // the card turn has ended
        TestApp.onFx { mgr.organisation!!.text = "sso-demo"; mgr.onNextClick() }

        typeOnPage("alice", "wrong")
        TestApp.waitFor { page()?.engine?.executeScript("document.body.innerText")?.toString()?.contains("incorrect") == true }
        assertTrue(State.getInstance().currentUserId < 0)

        typeOnPage("alice", "alice-pass")
        TestApp.waitFor(180) { State.getInstance().currentUserId >= 0 && Navigator.visibleScreen() is AppChooserScreen }
        assertEquals("alice@demo", PrefUtils.getInstance().getStringPref(State.Prefs.pk_azure_sso_user_id.name, null))
        assertEquals("azure", Token.getPayload(TokenManager.getInstance().token).auth) // the back end took the SSO token
        // Other tests take a signed-in user to be alice signed in with her password
        TestApp.onFx { State.getInstance().logout(true) }
    }
}
