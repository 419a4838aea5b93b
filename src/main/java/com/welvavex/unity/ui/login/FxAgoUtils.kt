/*
 * Manages the ArcGIS Online OAuth credential kept in the keyring under one key. Support tokens can
 * be saved as a credential. Stored credentials are read back, refreshed when expired and loaded
 * into the SDK credential cache. When no token can be produced, an interactive portal sign-in
 * starts. Results are posted as sticky AuthenticationEvents on the default EventBus, carrying the
 * caller's tag and data. The two subscriber methods either retry sign-in or force a logout.
 */
package com.welvavex.unity.ui.login

import android.widget.Toast
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.security.AuthenticationManager
import com.esri.arcgisruntime.security.Credential
import com.esri.arcgisruntime.security.OAuthConfiguration
import com.esri.arcgisruntime.security.OAuthTokenCredential
import com.welvavex.common.Platform
import com.welvavex.common.model.global.DeviceUsers
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.AuthenticationEvent
import com.welvavex.unity.BaseAgoUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogCancelEvent
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.utils.KeyringUtils
import com.welvavex.util.android.task.Task
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FxAgoUtils : BaseAgoUtils() {
    companion object {
        const val AGO_KEYRING_KEY = "ArcGIS-Credentials"

        /**
         * Parses the JSON currently stored under the key, such as what createSupportCredential or
         * a successful sign-in wrote.
         */
        fun getOAuthCredential(): Credential? =
            OAuthTokenCredential.fromJson(KeyringUtils.retrievePassword(AGO_KEYRING_KEY))
    }

    init {
        // The most recently constructed instance becomes the shared one, which onConfirm uses to
        // retry.
        BaseAgoUtils.instance = this
    }

    override fun createSupportCredential() {
        // Nothing is stored without a support access token. The JSON combines the support tokens
        // with the selected organisation's SSO client id and portal URL and the saved username, so
        // getArcGISOnlineAccessToken can later parse it.
        val token = supportAccessToken
        if (token != null) {
            val organisation = DeviceGlobalData.getOrganisation()
            val ssoProvider = PrefUtils.getInstance()
                .getStringPref(State.Prefs.pk_login_sso_provider_name.name, null)
            val ssoConfig =
                ConfigData.getSelectedOrganisationSsoConfig(ssoProvider, organisation)
            val username = PrefUtils.getInstance()
                .getStringPref(State.Prefs.pk_login_username.name, "")
            val json = """{"access_token":"${this.supportAccessToken}",
                     "canExchangeRefreshToken":true,
                       "clientId":"${ssoConfig.clientId}",
                        "portalUrl":"${ssoConfig.baseUrl}",
                        "redirectUri":"exampleapp://auth",
                        "refresh_token":"${this.supportRefreshToken}",
                        "username":"$username"
                    }
                """.trimIndent()
            KeyringUtils.storePassword(AGO_KEYRING_KEY, json)
        }
    }

    /**
     * Synchronized so two callers cannot parse and refresh the stored credential at once. Returns
     * the support token when one is held and the keyring entry is non-empty. Otherwise it returns
     * the stored token, refreshed if expired. The result is an empty string when nothing is
     * stored, parsing fails or the refresh throws.
     */
    @Synchronized
    override fun getArcGISOnlineAccessToken(): String {
        val supportAccessToken = this.supportAccessToken
        if (supportAccessToken != null && KeyringUtils.retrievePassword(
                AGO_KEYRING_KEY
            )?.isEmpty() == false
        ) {
            return supportAccessToken
        }

        var newAccessToken = ""
        try {
            val credentialJson = KeyringUtils.retrievePassword(AGO_KEYRING_KEY)
            if (null != credentialJson && credentialJson.isNotEmpty()) {
                val credential = Credential.fromJson(credentialJson)
                if (credential != null) {
                    // The cast assumes an OAuth token credential; any other kind throws, is caught
                    // below and yields an empty result.
                    val tokenExpiryTime = (credential as OAuthTokenCredential).expiration.time

                    // Example: a credential that expired a minute ago is refreshed here, while one
                    // expiring in an hour is used as is.
                    if (Date().after(tokenExpiryTime)) {
                        LogUtils.i("Access token expired. Refreshing.")
                        try {
                            newAccessToken = credential.refreshToken()
                            LogUtils.i(
                                "Access token refreshed. Valid till - " +
                                        credential.expiration.time
                            )
                            // The cache is restored from a one-element JSON array and the keyring
                            // copy is replaced, so the next call sees the new expiry.
                            AuthenticationManager.CredentialCache.restoreFromJson("[${credential.toJson()}]")
                            KeyringUtils.storePassword(AGO_KEYRING_KEY, credential.toJson())
                        } catch (e: Exception) {
                            // A failed refresh leaves the token empty, which makes
                            // getArcGISOnlineTokenInteractively start a fresh sign-in.
                            LogUtils.e("Exception in refreshing access token " + e.message)
                        }
                    } else {
                        newAccessToken = credential.accessToken
                        AuthenticationManager.CredentialCache.restoreFromJson("[${credential.toJson()}]")
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("Error while parsing ArcGIS Online Credential object", e)
        }
        return newAccessToken
    }

    override fun logout() {
        supportAccessToken = null
        supportRefreshToken = null
        AuthenticationManager.CredentialCache.clear()
        // The keyring entry is overwritten with an empty JSON array rather than deleted.
        KeyringUtils.storePassword(AGO_KEYRING_KEY, "[]")
    }

    override fun getArcGISOnlineTokenInteractively(tag: String, eventData: Any?) {
        val accessToken = getArcGISOnlineAccessToken()
        // A usable token skips sign-in, and the sticky post lets a subscriber that registers later
        // still receive the event.
        if (accessToken.isNotEmpty()) {
            val authResultData = AuthenticationEvent(State.getInstance().credentials, null, tag, eventData)
            EventBus.getDefault().postSticky(authResultData)
        } else {
            // The indeterminate progress indicator is dismissed both when loading finishes and
            // when setup throws.
            BaseUiUtils.getInstance().updateOrShowProgress(
                Platform.getInstance().getString(R.string.login_arcgis_login_dialog),
                Task.TaskProgress(-1),
                false,
                true
            )
            val organisation = DeviceGlobalData.getOrganisation()
            // Here the SSO provider comes from the device users for the organisation's
            // description, so both organisation and description must be non-null.
            val ssoProviderName = DeviceUsers.getSsoProviderNameForOrg(organisation!!.description!!)
            val ssoConfig = ConfigData.getSelectedOrganisationSsoConfig(ssoProviderName, organisation)
            val clientID = ssoConfig.clientId
            val portalUrl = ssoConfig.baseUrl

            try {
                //Sign in to the portal
                //Create the portal instance with own URL.
                val portal = Portal(portalUrl, true)

                //Authentication manager will handle the authentication process
                val oAuthConfiguration = OAuthConfiguration(portalUrl, clientID, "urn:ietf:wg:oauth:2.0:oob", 0)
                // The OAuth configuration and challenge handler are registered before loading, so
                // the SDK can prompt the user when the login-required portal asks for credentials.
                AuthenticationManager.addOAuthConfiguration(oAuthConfiguration)

                //Authentication manager will handle challenges
                val authenticationChallengeHandler = OAuthChallengeHandler()
                AuthenticationManager.setAuthenticationChallengeHandler(authenticationChallengeHandler)

                // Load the portal and check the result
                portal.addDoneLoadingListener {
                    BaseUiUtils.getInstance().dismissProgress()
                    // Success means the portal loaded with a credential; that credential is stored
                    // so later getArcGISOnlineAccessToken calls find it.
                    if (portal.loadStatus == LoadStatus.LOADED) {
                        if (portal.credential != null) {
                            KeyringUtils.storePassword(AGO_KEYRING_KEY, portal.credential.toJson())
                            val authResultData = AuthenticationEvent(State.getInstance().credentials, null, tag, eventData)
                            EventBus.getDefault().postSticky(authResultData)
                        } else {
                            LogUtils.e("Acquire token successful but no token?!?")
                            EventBus.getDefault().postSticky(AuthenticationEvent(null, "Acquire token successful but no token??", tag, eventData))
                        }
                    } else {
                        // One specific error code gets a cancellation message, and any other
                        // failure reports its cause; the user sees the message in both the event
                        // and a long toast.
                        val errormessage : String = if (portal.loadError.errorCode == 17) {
                            "Portal sign in was cancelled by user."
                        } else {
                            "Portal sign in failed: ${portal.loadError.cause?.message}"
                        }
                        EventBus.getDefault().postSticky(AuthenticationEvent(null, errormessage, tag, eventData))
                        val platform = Platform.getInstance()
                        platform.showToast(platform.getString(R.string.login_arcgis_portal_failed, errormessage), Toast.LENGTH_LONG)
                    }
                }
                // Loading starts after the listener is attached, so the listener receives the
                // result.
                portal.loadAsync()
            } catch (e: Exception) {
                // Failures during setup show a toast but post no AuthenticationEvent.
                BaseUiUtils.getInstance().dismissProgress()
                LogUtils.e("Error while authenticating using ESRI credentials: " + e.message)
                val platform = Platform.getInstance()
                platform.showToast(
                    platform.getString(R.string.login_arcgis_portal_failed, e.message),
                    Toast.LENGTH_LONG
                )
            }
        }
    }

    @Subscribe
    fun onConfirm(event: DialogConfirmEvent<*>) {
        // The handler unregisters before acting, so it runs once per registration; confirming
        // retries sign-in under a new tag with empty data.
        if (event.tag == "DIALOG_TAG_ARCGIS_AUTH_EXCEPTION") {
            EventBus.getDefault().unregister(this)
            LogUtils.i("Initiating Get ArcGIS Online Token Interactively")
            BaseAgoUtils.instance.getArcGISOnlineTokenInteractively("DIALOG_TAG_ARCGIS_REAUTHENTICATION", "")
        }
    }

    @Subscribe
    fun onCancelGenericDialog(event: DialogCancelEvent<*>) {
        // Cancelling the same dialog forces a logout instead of a retry.
        if (event.tag == "DIALOG_TAG_ARCGIS_AUTH_EXCEPTION") {
            EventBus.getDefault().unregister(this)
            LogUtils.i("Initiating Force Logout!!")
            State.getInstance().logout(true)
        }
    }
}
