package com.welvavex.unity.cityworks

import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.unity.State
import com.welvavex.unity.TestApp
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.unity.cityworks.common.CityworksUserSync
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.cityworks.sql.work.CWWorkOrderQueryResults
import com.welvavex.unity.cityworks.workorders.WorkOrderSync
import com.welvavex.unity.ui.LoginManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.login.FxLoginManager
import com.welvavex.unity.ui.login.LoginScreen
import com.welvavex.unity.forms.FxFormHelper
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Labeled
import javafx.stage.Window
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Asset-management jobs. The stand-in always refuses the licence checks, so the app is locked
 * from the program's start; the tests past that gate call the program's own sync and push code
 * directly against the stand-in.
 */
class CityworksJobsTest {

    companion object {
        /** Signs alice in through the login screen's own manager unless she is signed in already. */
        fun signIn() {
            TestApp.start()
            if (TestApp.onFx { State.getInstance().currentUserId == 1001L && Navigator.visibleScreen() !is LoginScreen }) return
            // Someone else signed in by another test: log out and change the organisation first.
            val other = TestApp.onFx { State.getInstance().currentUserId >= 0 }
            if (other) TestApp.onFx { if (Navigator.visibleScreen() !is LoginScreen) State.getInstance().logout(true) }
            TestApp.waitFor { Navigator.visibleScreen() is LoginScreen && LoginManager.instance is FxLoginManager }
            val m = { LoginManager.instance as FxLoginManager }
            TestApp.onFx { if (other) m().onChangeOrganisation(); m().organisation!!.text = "demo"; m().onNextClick() }
            TestApp.waitFor { m().usernamePasswordContainer!!.isVisible }
            TestApp.onFx { m().username!!.text = "alice"; m().password!!.text = "alice-pass"; m().onLoginClick() }
            TestApp.waitFor(180) { State.getInstance().currentUserId == 1001L && Navigator.visibleScreen() !is LoginScreen }
        }

        /** The GIS token an ArcGIS sign-in hands the asset-management client (LoginManager.setVariablesForFetchingCityworksToken). */
        fun gisSignIn(login: String) {
            CityworksTokenManager.token = null
            CityworksTokenManager.gisToken = "arcgis-token"
            CityworksTokenManager.loginName = login
        }

        fun api() = CityworksAPIService(BaseUrlHelper.getBaseUrl())
    }

    @Test
    fun licenceRefusalLocksTheApp() {
        signIn()
        gisSignIn("alice")
        runBlocking { CityworksUserSync.checkCityworksStatus(api()) }
        assertTrue(CityworksUserSync.cityworksStatus.hasCityworksApplication)
        assertFalse(CityworksUserSync.cityworksStatus.isCityworksLicenced)
        assertFalse(Module.findById(false, 104L).isEnabled)
    }

    @Test
    fun licenceCheckErrorsLeaveTheAppAsItWas() {
        signIn()
        // No GIS token (a password sign-in) and an unknown login name: no asset-management token,
        // so the checks never run and the app counts as licensed.
        for (login in listOf("", "nobody")) {
            gisSignIn(login)
            if (login.isEmpty()) CityworksTokenManager.gisToken = ""
            runBlocking { CityworksUserSync.checkCityworksStatus(api()) }
            assertTrue(CityworksUserSync.cityworksStatus.isCityworksLicenced)
        }
    }

    @Test
    fun savedQueryDownloadsItsWorkOrders() {
        signIn()
        // Past the licence gate: the download that ManageQueriesScreen starts
        // (DomainItemListManager.downloadWorkActivitiesForQuery), with an asset-management token.
        gisSignIn("alice")
        runBlocking { CityworksUserSync.downloadCityworksUserDetails(api()) }
        WorkOrderSync.syncWorkorderForQueryIdAsync(1)
        assertTrue(CWWorkOrderQueryResults.getWorkOrderIds(1).isNotEmpty())
    }

    private fun nodes(n: Node): Sequence<Node> =
        sequenceOf(n) + ((n as? Parent)?.childrenUnmodifiable?.asSequence()?.flatMap { nodes(it) } ?: emptySequence())
}
