/*
 * Obtains Azure AD tokens with ADAL for the organisation stored in preferences, either silently
 * from a saved refresh token or through an embedded browser dialog, and can also ask the user for
 * a plain password. The organisation name is lowercased and looked up in DeviceGlobalData, and
 * non-SSO organisations go no further. The silent path returns the access token directly. The
 * interactive and password paths report back by posting an AuthenticationEvent on the default
 * EventBus, carrying the caller's tag and eventData so the receiver can match it. The companion
 * keeps one AuthenticationContext and its one-thread executor, shared by both token paths and
 * rebuilt when the organisation changes.
 */
package com.welvavex.unity.ui.login

import com.microsoft.aad.adal4j.AdalErrorCode
import com.microsoft.aad.adal4j.AuthenticationCallback
import com.microsoft.aad.adal4j.AuthenticationContext
import com.microsoft.aad.adal4j.AuthenticationException
import com.microsoft.aad.adal4j.AuthenticationResult
import com.microsoft.alm.oauth2.useragent.AuthorizationException
import com.welvavex.common.model.global.Organisation
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.AuthenticationEvent
import com.welvavex.unity.BaseAzureUtils
import com.welvavex.unity.R
import com.welvavex.unity.State.Prefs.pk_azure_sso_refresh_token
import com.welvavex.unity.State.Prefs.pk_azure_sso_user_id
import com.welvavex.unity.State.Prefs.pk_login_organisation
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.DialogEvent
import com.welvavex.unity.util.Tuple
import java.io.Serializable
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javafx.application.Platform
import kotlin.jvm.JvmStatic
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FxAzureUtils : BaseAzureUtils() {
    /**
     * Marks the password dialog, so onDialogEvent reacts only to events from its own prompt and
     * not to other dialogs.
     */
    private val TAG_PROMPT_PASSWORD = "TAG_PROMPT_PASSWORD"

    override fun logout() {
        super.logout()
        // drop the cached context so the next request builds a new one
        if(currentAuthenticationContext != null) {
            currentAuthenticationContext = null
        }
    }

    /**
     * Returns null unless the organisation is SSO and both a user id and a refresh token are
     * known; a user id from the credentials wins over the stored one.
     */
    override fun getAzureToken(credentials: Credentials): String? {
        LogUtils.i("SSO: getAzureToken: $credentials")
        var accessToken: String? = null
        val azureUserId = if (credentials.ssoUsername != null) credentials.ssoUsername else PrefUtils.getInstance().getStringPref(pk_azure_sso_user_id.name, null)
        val organisationName = PrefUtils.getInstance().getStringPref(pk_login_organisation.name, null)
        val organisationData = if (organisationName != null) DeviceGlobalData.getOrganisation(organisationName.toLowerCase()) else null
        val refreshToken = PrefUtils.getInstance().getStringPref(pk_azure_sso_refresh_token.name, null)
        if (organisationData != null && organisationData.isSso() && azureUserId != null && refreshToken != null) {
            try {
                LogUtils.i("SSO: Getting Azure authentication context...")
                var authContext = getAuthenticationContext(organisationData)
                LogUtils.i("SSO: Acquiring token by refresh token...")
                // get() blocks the calling thread until the context's executor finishes the
                // refresh request, so this method must not run on the FX thread if the UI is to
                // stay responsive.
                val result = authContext.acquireTokenByRefreshToken(refreshToken, organisationData.clientId, organisationData.ssoResource, null).get()
                LogUtils.i("Auth result: ${logAuthResult(result)}")
                // The stored refresh token is replaced only when the response carries a new one;
                // otherwise the old token stays for the next call.
                if (result.refreshToken != null) {
                    PrefUtils.getInstance().setStringPref(pk_azure_sso_refresh_token.name, result.refreshToken)
                }
                accessToken = result.accessToken
            } catch (e: AuthenticationException) {
                LogUtils.w("SSO: AuthenticationException silently retrieving token: ${e.message}", e)
                // Only INTERACTION_REQUIRED leads to a prompt; other authentication errors just
                // leave accessToken null.
                if (e.errorCode == AdalErrorCode.INTERACTION_REQUIRED) {
                    promptUserInputNeeded()
                }
            } catch (e: InterruptedException) {
                LogUtils.w("SSO: AuthenticationException silently retrieving token: ${e.message}", e)
            } catch (e: ExecutionException) {
                LogUtils.w("SSO: ExecutionException silently retrieving token: ${e.message}", e)
                // Failures wrapped by the future always lead to a prompt, unlike the direct
                // AuthenticationException case.
                promptUserInputNeeded(true)
            }
        }
        return accessToken
    }

    /**
     * A null userInfo yields the text "null" for the id, because Kotlin string concatenation
     * prints null.
     */
    private fun logAuthResult(ar: AuthenticationResult?): String {
        var resultString = "null"
        if (ar != null) {
            resultString = ar.userInfo?.displayableId + " " + ar.accessTokenType + " " + ar.expiresOnDate
        }
        return resultString
    }

    /**
     * Nothing is returned: the outcome arrives later as a sticky AuthenticationEvent, so a
     * subscriber registered after the post still receives it.
     */
    override fun acquireTokenInteractively(tag: String, eventData: Any) {
        LogUtils.i("SSO: acquireTokenInteractively: $tag $eventData")

        val azureUserId = PrefUtils.getInstance().getStringPref(pk_azure_sso_user_id.name, null)

        val organisationName = PrefUtils.getInstance().getStringPref(pk_login_organisation.name, null)
        val organisationData = if (organisationName != null) DeviceGlobalData.getOrganisation(organisationName.toLowerCase()) else null

        // An unknown or non-SSO organisation makes this a no-op with no event posted.
        if (organisationData != null && organisationData.isSso()) {
            // The authorize endpoint is derived from the authority URL by plain text replacement,
            // and the redirect URL has ':' and '/' percent-encoded by hand, so "a:/b" becomes
            // "a%3A%2Fb".
            var authUrl = organisationData.authorityUrl?.replace("token", "authorize")?.replace("windows.net", "microsoftonline.com") + "?client_id=" + organisationData.clientId + "&response_mode=query&response_type=code&redirect_uri=" + redirectUrl.replace(":", "%3A").replace("/", "%2F")
            LogUtils.i("SSO:  authUrl: $authUrl")
            try {
                val redirectUri = URI(redirectUrl)
                val authorizationEndpoint = URI(authUrl)

                // The dialog must be created and shown on the FX thread, but
                // requestAuthorizationCode blocks until the browser reaches the redirect, so the
                // wait is moved to a background thread.
                Platform.runLater {
                    var userAgent = FxUserAgentDialog()
                    userAgent.show()

                    com.welvavex.common.Platform.getInstance().background {
                        try {
                        val authorizationResponse = userAgent.requestAuthorizationCode(authorizationEndpoint, redirectUri)
                        val code = authorizationResponse.code

                        var authContext = getAuthenticationContext(organisationData)
                        // The code is exchanged asynchronously on the context's executor, and the
                        // callback, not this thread, posts the result; the redirect URI must match
                        // the one sent to the authorize endpoint.
                        authContext.acquireTokenByAuthorizationCode(code, organisationData.ssoResource, organisationData.clientId, redirectUri, object : AuthenticationCallback<AuthenticationResult> {
                            override fun onSuccess(authenticationResult: AuthenticationResult) {
                                // This will be called in case of successful token acquisition.
                                LogUtils.i("SSO:  acquireToken success: $authenticationResult")
                                val azureUsername = authenticationResult.userInfo.displayableId
                                val ssoUsername = authenticationResult.userInfo.displayableId
                                // The Unity username is the part before the first '@', so "a@b"
                                // gives "a", and a name without '@' is used whole.
                                val unityUsername: String = azureUsername.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]

                                LogUtils.i("SSO:  acquireToken success unity username: $unityUsername")
                                // Unlike the silent path, this stores the refresh token without a
                                // null check.
                                PrefUtils.getInstance().setStringPref(pk_azure_sso_refresh_token.name, authenticationResult.refreshToken)
                                // The password stays null, SSO is marked as enabled and the tenant
                                // comes from the organisation.
                                val updatedCredentials = Credentials(unityUsername, null, organisationData.tenant, true, ssoUsername, null)
                                EventBus.getDefault().postSticky(AuthenticationEvent(updatedCredentials, null, tag, eventData))
                            }

                            override fun onFailure(exc: Throwable) {
                                LogUtils.i("SSO:  acquireToken fail", exc)
                                EventBus.getDefault().postSticky(AuthenticationEvent(null, exc.message, tag, eventData))
                            }
                        })
                        } catch (ae: AuthorizationException) {
                            // Browser failures before a code is obtained are reported as a failed
                            // event carrying the exception message.
                            LogUtils.w("Error when logging in to SSO url: $authUrl:${ae.message}", ae)
                            EventBus.getDefault().postSticky(AuthenticationEvent(null, ae.message, tag, eventData))
                        }
                    }
                }

            } catch (ae: AuthorizationException) {
                LogUtils.w("Error when logging in to SSO url: $authUrl:${ae.message}", ae)
            } catch (e: URISyntaxException) {
                // A redirect or authorize URL that fails to parse is only logged; no event is
                // posted, so listeners never get an answer.
                LogUtils.e("Unable to parse redirect url for ADAL: $redirectUrl:${e.message}", e)
            }

        }
    }

    /**
     * Registers on the EventBus before showing the dialog so that onDialogEvent receives the
     * reply; the caller's tag, credentials and eventData travel in the dialog arg as a Tuple.
     */
    override fun promptForCredentials(tag: String, credentials: Credentials, eventData: Serializable) {
        EventBus.getDefault().register(this)
        BaseUiUtils.getInstance().show(DialogArgs<Any>(com.welvavex.common.Platform.getInstance().getString(R.string.auth_required), com.welvavex.common.Platform.getInstance().getString(R.string.please_enter_password, credentials.username))
                .setError(false)
                .setOkButtonText(com.welvavex.common.Platform.getInstance().getString(R.string.dialog_ok))
                .setCancelButtonText(com.welvavex.common.Platform.getInstance().getString(R.string.dialog_cancel))
                .setTag(TAG_PROMPT_PASSWORD)
                .setCancelable(true)
                .setHasTextInput(true)
                .setTextInputSecure(true)
                .setArg(Tuple(tag, credentials, eventData)))
    }

    @Subscribe
    fun onDialogEvent(event: DialogEvent<*>) {
        if (event.tag == TAG_PROMPT_PASSWORD) {
            // Unregisters on any event for this tag, whether confirm or cancel, so each prompt
            // pairs with exactly one registration; a cancel posts nothing.
            EventBus.getDefault().unregister(this)
            if (event is DialogConfirmEvent<*>) {
                // The Tuple order matches the setArg call in promptForCredentials.
                val arg = event.arg as Tuple<String, Credentials, Serializable>
                val tag = arg.a
                val credentials = arg.b
                val eventData = arg.c
                val password = event.extras.getString("DIALOG_TAG_TEXT_INPUT")
                // Only the password is replaced; this event is posted without the sticky flag, so
                // only subscribers already registered receive it.
                val updatedCredentials = Credentials(credentials.username, password, credentials.tenant, credentials.isSsoEnabled, credentials.ssoUsername, null)
                EventBus.getDefault().post(AuthenticationEvent(updatedCredentials, null, tag, eventData))
            }
        }
    }

    companion object {
        @JvmStatic
        val redirectUrl = "http://sso-redirect.example"

        @JvmStatic
        private var key = ""
        @JvmStatic
        private var currentAuthenticationContext: AuthenticationContext? = null
        @JvmStatic
        private var currentService: ExecutorService? = null

        // reuses the cached context while the organisation stays the same
        @Synchronized
        @JvmStatic fun getAuthenticationContext(organisationData: Organisation): AuthenticationContext {
            // The key joins the description and the authority URL, so a change in either one
            // rebuilds the context. The method is synchronized so that concurrent silent and
            // interactive calls do not build two contexts.
            val orgKey = "${organisationData.description}${organisationData.authorityUrl}"
            if (currentAuthenticationContext == null || key != orgKey) {
                // shutdown lets tasks already queued on the old executor finish while refusing new
                // ones.
                currentService?.shutdown()
                val service = Executors.newFixedThreadPool(1)
                currentService = service
                currentAuthenticationContext = AuthenticationContext(organisationData.authorityUrl, true, service)
                key = orgKey
            }
            return currentAuthenticationContext!!
        }
    }
}
