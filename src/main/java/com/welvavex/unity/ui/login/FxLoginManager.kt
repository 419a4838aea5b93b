/*
 * Drives the JavaFX login screen, turning field input and button clicks into calls on the
 * inherited LoginManager flow and reflecting the outcomes back into the view. Organisation lookup,
 * username/password login and SSO sign-in start from click handlers, while results arrive
 * asynchronously as sticky EventBus events (authentication, login error, EULA, sync complete), and
 * each handler removes its event before acting on it. Azure AD sign-in runs either interactively,
 * through an FxUserAgentDialog whose authorization code ADAL4J exchanges for a token, or silently
 * with the stored refresh token. Both paths post an AuthenticationEvent that ends in postLogin.
 * ArcGIS sign-in loads a Portal under an OAuth challenge handler and keeps the credential JSON in
 * the keyring under "ArcGIS-Credentials". The view fields are dereferenced with !! or are
 * lateinit, so they must be set before any handler runs, and background callbacks move UI work to
 * the foreground thread.
 */
package com.welvavex.unity.ui.login

import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.security.AuthenticationManager
import com.esri.arcgisruntime.security.Credential
import com.esri.arcgisruntime.security.OAuthConfiguration
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXTextField
import com.microsoft.aad.adal4j.AdalErrorCode
import com.microsoft.aad.adal4j.AuthenticationCallback
import com.microsoft.aad.adal4j.AuthenticationException
import com.microsoft.aad.adal4j.AuthenticationResult
import com.microsoft.alm.oauth2.useragent.AuthorizationException
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.model.global.OrganisationSsoConfig
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.BaseAgoUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.SyncCompleteEvent
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.data.Token
import com.welvavex.unity.db.SyncSummary
import com.welvavex.unity.eula.EULAAcceptedEvent
import com.welvavex.unity.eula.ResponseEvent
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.model.common.ModuleWebMapConfig
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.LoginManager
import com.welvavex.unity.ui.eula.EulaAlert
import com.welvavex.unity.ui.settings.SettingsScreen
import com.welvavex.unity.ui.utils.KeyringUtils
import com.welvavex.unity.ui.utils.addOnScreenKeyboardSupport
import com.welvavex.unity.ws.SyncProgressEvent
import com.welvavex.util.FxUiUtils
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.ws.WebServiceException

import java.net.URI
import java.net.URISyntaxException
import java.util.Date

import javafx.animation.FadeTransition
import javafx.animation.Interpolator
import javafx.animation.RotateTransition
import javafx.animation.SequentialTransition
import javafx.application.Platform as JFxPlatform
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Control
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import javafx.scene.transform.Rotate
import javafx.util.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Login manager for the JavaFX client; the SSO button click handler and the support-token handler
 * call back into it through the inherited instance reference rather than through this.
 */
class FxLoginManager : LoginManager() {
    /**
     * Dialog hosting the interactive Azure AD login page; it is created on the FX thread in
     * ssoAcquireToken and hidden by onAcquireTokenError when the token request fails.
     */
    private var fxUserAgent: FxUserAgentDialog? = null

    var organisation: JFXTextField? = null

    var nextButton: JFXButton? = null

    var username: JFXTextField? = null

    var password: PasswordField? = null

    /**
     * errorText1 shows errors while the organisation step is showing and errorText2 while the
     * username/password container is visible; onLoginErrorEvent picks between them by that
     * visibility.
     */
    var errorText1: Label? = null

    var errorText2: Label? = null

    /**
     * Receives one button per SSO provider of the current organisation;
     * handleSsoLoginLayoutVisibility rebuilds it, and reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var agoLoginLayout: VBox

    lateinit var agoLoginSeparator: StackPane

    /**
     * The two card containers that showOrganisation and showUsernamePassword swap, either by fade
     * and rotate animations or instantly.
     */
    var organisationContainer: Node? = null

    var usernamePasswordContainer: Node? = null

    /**
     * Shows an upper-cased copy of the organisation text; setOrganisationText sets it.
     */
    var organisationLabel: Label? = null

    /**
     * Publishes this object as instance at construction, so the handlers that go through instance
     * reach the most recently created manager.
     */
    init {
        instance = this
    }

    /**
     * Clears the password field on every resume, then attaches on-screen keyboard support to the
     * three inputs, which must already be set because they are dereferenced with !!.
     */
    override fun onResume(sender: Any) {
        super.onResume(sender)
        setPasswordText(null)

        // Add Onscreen keyboard support
        organisation!!.addOnScreenKeyboardSupport(false)
        username!!.addOnScreenKeyboardSupport(false)
        password!!.addOnScreenKeyboardSupport(false)
    }

    fun onLoginClick() {
        // A null field text stays null; otherwise the text is trimmed, so an entry of only spaces
        // becomes "" and falls back to the stored pk_dev_password preference.
        var passwordValue = if (password!!.text != null) password!!.text.trim() else null
        if (TextUtils.isEmpty(passwordValue)) {
            passwordValue = PrefUtils.getInstance()
                .getStringPref(State.Prefs.pk_dev_password.name, null)
        }
        // The organisation text goes in as the third argument; checking the values and reporting
        // errors happen in the inherited login.
        super.login(username!!.text, passwordValue, organisation!!.text)
    }

    /**
     * Sticky, so a EULA request posted before this manager registered still reaches it; removing
     * it first stops it from being delivered again on a later registration.
     */
    @Subscribe(sticky = true)
    fun onShowEulaEvent(event: ShowEulaEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        Platform.getInstance().foreground {
            EulaAlert().show()
        }
    }

    /**
     * Runs after a successful config sync. It pauses the manager, records the sync summary and
     * picks the next screen from the user's default module. With no default module, or with a
     * module that has a web map config and is not a WebGIS module, only the app chooser is pushed.
     * Otherwise the module is selected, and only if appSelected succeeds is the chooser pushed and
     * the app launched, both on the foreground thread; a failed selection pushes nothing.
     */
    override fun postConfigSync(userId: Long, syncSummary: SyncSummary?) {
        super.postConfigSync(userId, syncSummary)
        super.onPause()
        val defaultModule = getDefaultModule(userId)
        State.getInstance().setSyncSummary(syncSummary)
        if (defaultModule != null) {
            val moduleWebMapConfig = ModuleWebMapConfig.get(defaultModule.id!!)
            if (moduleWebMapConfig != null &&
                !Module.isWebGISModule(defaultModule.id!!)
            ) {
                Platform.getInstance().foreground {
                    FxLoginManagerHelper.pushAppChooserScreen()
                }
                return
            }

            val success = AppChooserManager.getInstance().appSelected(defaultModule)
            if (success) {
                Platform.getInstance().foreground {
                    FxLoginManagerHelper.pushAppChooserScreen()
                    AppChooserManager.getInstance().launchApp(
                        defaultModule.id!!,
                        State.getInstance().getCurrentClassificationId(), null
                    )
                }
            }
        } else {
            Platform.getInstance().foreground {
                FxLoginManagerHelper.pushAppChooserScreen()
            }
        }
    }

    /**
     * Resumes the login that the EULA interrupted. For the two ArcGIS login types written by
     * setLoginPrefs, it looks up the SSO config for the stored provider name and the organisation
     * and restarts ArcGIS sign-in. Any other login type repeats the username/password login from
     * the current fields. A status other than SUCCESS does nothing beyond consuming the event.
     */
    @Subscribe(sticky = true)
    fun onEULAAcceptedEvent(event: EULAAcceptedEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        if (event.status == ResponseEvent.ResponseStatus.SUCCESS) {
            val loginType = State.getInstance().getLoginType()
            if (loginType == "Arcgis Online" || loginType == "Arcgis Enterprise") {
                val providerName: String = PrefUtils.getInstance().getStringPref(
                    State.Prefs.pk_login_sso_provider_name.name, null
                )
                this.onArcGISOnlineLoginClick(
                    ConfigData.getSelectedOrganisationSsoConfig(
                        providerName, DeviceGlobalData.getOrganisation()
                    )
                )
            } else {
                onLoginClick()
            }
        }
    }

    /**
     * Any keyring value other than the exact string "[]" counts as a cached credential, such as
     * the credential JSON that onArcGISOnlineLoginClick stores under the same key.
     */
    override fun isArcgisUserCredentialCacheAvailable() =
        KeyringUtils.retrievePassword("ArcGIS-Credentials") != "[]"

    /**
     * Re-enables Next and routes the message to the label of the step that is showing: errorText2
     * when the username/password container is visible, errorText1 otherwise. A null message clears
     * and hides both labels, so an event without a message acts as a reset.
     */
    @Subscribe(sticky = true)
    fun onLoginErrorEvent(event: LoginErrorEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        Platform.getInstance().foreground(true) {
            nextButton!!.setDisable(false)
            if (event.message != null) {
                if (usernamePasswordContainer!!.isVisible()) {
                    errorText2!!.setVisible(true)
                    errorText2!!.setText(event.message)
                } else {
                    errorText1!!.setVisible(true)
                    errorText1!!.setText(event.message)
                }
            } else {
                errorText1!!.setText("")
                errorText2!!.setText("")
                errorText1!!.setVisible(false)
                errorText2!!.setVisible(false)
            }
        }
    }

    /**
     * Only a sync whose result status is SUCCESS goes on to postConfigSync; any other result is
     * consumed and dropped here.
     */
    @Subscribe(sticky = true)
    fun onSyncCompleteEvent(event: SyncCompleteEvent?) {
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event)
            if (event.getSyncResult() != null && event.getSyncResult().getStatus() == WebServiceException.ErrorStatus.SUCCESS) {
                postConfigSync(event.userId, event.syncSummary)
            }
        }
    }

    /**
     * Not sticky and only logs, so progress posted while this manager is not registered is never
     * seen.
     */
    @Subscribe
    fun onSyncProgressEvent(@Suppress("UNUSED_PARAMETER") syncProgress: SyncProgressEvent) {
        LogUtils.d("SupportTaskProgressDialog.onReceive")
    }

    /**
     * Common sink for interactive and silent Azure AD results. Next is re-enabled in every case.
     * On success, the displayable id is saved under both the displayable-id and the user-id
     * preferences, and postLogin continues with a null password. On error, onAcquireTokenError
     * maps the failure to a message. An event with neither a result nor an error, as from a silent
     * success with a null result, only re-enables the button.
     */
    @Subscribe(sticky = true)
    fun onAuthenticationEvent(event: AuthenticationEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        Platform.getInstance().foreground {
            nextButton!!.setDisable(false)
        }
        if (event.result != null) {
            val username = event.result!!.userInfo.displayableId
            hideErrorMessage()
            PrefUtils.getInstance().setStringPref(
                State.Prefs.pk_azure_sso_displayable_id.name, username
            )
            PrefUtils.getInstance().setStringPref(
                State.Prefs.pk_azure_sso_user_id.name, event.result!!.userInfo.displayableId
            )

            // post-login
            postLogin(username, null)
        } else if (event.error != null) {
            onAcquireTokenError(event.error!!, event.organisationName)
        }
    }

    /**
     * Parses a link of the form ...token=T&orgUrl=U&org=O by cutting substrings, so the parts must
     * appear in that order. Example: "x?token=abc&orgUrl=u1&org=Org1" gives token "abc", orgUrl
     * "u1" and org "Org1". A missing marker makes substringAfter or substringBefore return the
     * whole string instead of failing.
     */
    @Subscribe
    fun onSupportTokenAddedEvent(eventUrl: SettingsScreen.SupportTokenUrlAddedEvent) {
        eventUrl.url?.let {
            val token = it.substringAfter("token=").substringBefore("&orgUrl=")
            val orgUrl = it.substringAfter("orgUrl=").substringBefore("&org=")
            val org = it.substringAfter("&org=")
            val payloadDetails = Token.getPayload(token)
            val unityToken = Token()
            // The payload exp is in seconds and Date takes milliseconds; for example, exp 1000
            // becomes 1,000,000 ms.
            unityToken.expires = Date(payloadDetails.exp * 1000)
            unityToken.setToken(token)
            // An unexpired token logs in through instance. An expired one only shows a dialog,
            // posted with runLater so that it is built on the FX thread.
            if (!unityToken.isExpired(Date())) {
                instance?.supportLoginWithUnityTokenAndOrgUrl(
                    unityToken, orgUrl, org, payloadDetails
                )
            } else {
                JFxPlatform.runLater {
                    BaseUiUtils.getInstance().show(
                        DialogArgs<Any>(
                            R.string.er_token_in_link_expired_title,
                            R.string.er_token_in_link_expired_message
                        )
                    )
                }
            }
        }
    }

    override fun initializeGainsightPX() {
        // NOT APPLICABLE TO WINDOWS CLIENT
    }

    /**
     * Only AuthenticationException is handled; any other Throwable produces no log and no message.
     * INTERACTION_REQUIRED and AUTHORIZATION_PENDING map to messages naming the organisation.
     * Otherwise the exception text is searched for the known markers in the order listed, the
     * first match wins, and the unknown-error string is the fallback. The result always goes to
     * errorText2, on the foreground thread.
     */
    private fun onAcquireTokenError(e: Throwable, organisationName: String?) {
        if (e is AuthenticationException) {
            LogUtils.i("Acquire SSO token failed", e)

            // fxUserAgent is only created in ssoAcquireToken, so it is null if the interactive flow
            // has not run.
            JFxPlatform.runLater { fxUserAgent?.hide() }

            val message = when (e.errorCode) {
                AdalErrorCode.INTERACTION_REQUIRED ->
                    Platform.getInstance().getString(R.string.er_sso_login_offline, organisationName)
                AdalErrorCode.AUTHORIZATION_PENDING ->
                    Platform.getInstance().getString(R.string.er_sso_login_server, organisationName)
                else ->
                    when {
                        // Map known Azure AD error codes in the message to user messages
                        e.message!!.contains("AADSTS50053") ->
                            Platform.getInstance().getString(R.string.er_sso_login_locked)
                        e.message!!.contains("AADSTS50055") ->
                            Platform.getInstance().getString(R.string.er_sso_login_expired)
                        e.message!!.contains("AADSTS50056") || e.message!!.contains("AADSTS50126") ->
                            Platform.getInstance().getString(R.string.er_sso_login_invalid)
                        e.message!!.contains("AADSTS50057") ->
                            Platform.getInstance().getString(R.string.er_sso_login_disabled)
                        e.message!!.contains("RedirectURIError") ->
                            Platform.getInstance().getString(R.string.er_user_cancelled_auth)
                        e.message!!.contains("EULAError") ->
                            Platform.getInstance().getString(R.string.er_no_access)
                        else -> Platform.getInstance().getString(R.string.er_sso_login_unknown)
                    }
            }

            //
            // Display the error message
            Platform.getInstance().foreground {
                errorText2!!.setText(message)
                errorText2!!.setVisible(true)
            }
        }
    }

    /**
     * Next is re-enabled later by onLoginErrorEvent, onAuthenticationEvent or
     * onChangeOrganisation.
     */
    fun onNextClick() {
        // Disable the next button so the user does not click it again
        nextButton!!.setDisable(true)

        super.retrieveOrganisation(organisation!!.text)
    }

    /**
     * Returns to the organisation step with the animated flip, after clearing both error labels.
     */
    fun onChangeOrganisation() {
        // Re-enable the next button and clear any error text
        nextButton!!.setDisable(false)
        errorText2!!.setVisible(false)
        errorText2!!.setText("")
        errorText1!!.setVisible(false)
        errorText1!!.setText("")

        showOrganisation(true)
    }

    fun onSettingsClick() {
        FxLoginManagerHelper.pushLoginSettingsScreen()
    }

    /**
     * Same lookup as onNextClick, but pressing Enter leaves the Next button enabled.
     */
    fun onOrganisationEnter() {
        super.retrieveOrganisation(organisation!!.text)
    }

    fun onUsernameEnter() {
        password!!.requestFocus()
    }

    /**
     * Unlike onLoginClick, the password is not trimmed, so spaces are sent as typed; only a null
     * or empty value falls back to pk_dev_password.
     */
    fun onPasswordEnter() {
        var pwd = password!!.text
        if (TextUtils.isEmpty(pwd)) {
            pwd = PrefUtils.getInstance().getStringPref(State.Prefs.pk_dev_password.name, null)
        }
        super.login(username!!.text, pwd, organisation!!.text)
    }

    /**
     * Runs on an IO coroutine. An empty access token from BaseAgoUtils means there is no session,
     * which starts the portal OAuth sign-in. Otherwise the credential JSON is read back from the
     * keyring and its username goes to postClearPreviousWebGISUserData. The sign-in path needs
     * network and shows an indeterminate progress. It then registers the OAuth configuration and
     * challenge handler and loads the portal, storing the credential on LOADED so that the else
     * branch and isArcgisUserCredentialCacheAvailable can use it later.
     */
    override fun onArcGISOnlineLoginClick(organisationSsoConfig: OrganisationSsoConfig) {
        CoroutineScope(Dispatchers.IO).launch {
            // Check if an existing session is present
            val accessToken = BaseAgoUtils.instance.getArcGISOnlineAccessToken()
            if (accessToken.isEmpty()) {

                if (!BaseNetworkUtils.getInstance().isNetworkOk()) {
                    showErrorMessage(Platform.getInstance().getString(R.string.er_no_network))
                    return@launch
                }

                hideErrorMessage()

                BaseUiUtils.getInstance().updateOrShowProgress(
                    Platform.getInstance().getString(R.string.login_arcgis_login_dialog), Task.TaskProgress(-1), false, true
                )

                val clientId = organisationSsoConfig.clientId
                val portalUrl = organisationSsoConfig.baseUrl
                try {
                    val portal = Portal(portalUrl, true)
                    val oAuthConfiguration =
                        OAuthConfiguration(portalUrl, clientId, "urn:ietf:wg:oauth:2.0:oob", 0)

                    AuthenticationManager.addOAuthConfiguration(oAuthConfiguration)
                    // The portal is built with login required, so loading it raises an
                    // authentication challenge, and this handler answers that challenge.
                    AuthenticationManager.setAuthenticationChallengeHandler(OAuthChallengeHandler())

                    portal.loadAsync()
                    portal.addDoneLoadingListener {
                        if (portal.loadStatus == LoadStatus.LOADED) {
                            val credential = portal.credential.toJson()
                            KeyringUtils.storePassword("ArcGIS-Credentials", credential)

                            CoroutineScope(Dispatchers.IO).launch {
                                postClearPreviousWebGISUserData(portal.credential.username)
                            }

                        } else if (portal.loadStatus == LoadStatus.FAILED_TO_LOAD) {
                            // The cause may be null, in which case a null detail is formatted into
                            // the failure message.
                            hideProgressAndShowErrorMessage(
                                R.string.login_arcgis_login_failed,
                                portal.loadError.cause?.message
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Catches failures from building the portal or the OAuth configuration before
                    // any loading starts; the progress is dismissed in the helper.
                    LogUtils.e("Error while authenticating using ESRI credentials: ${e.message}")
                    hideProgressAndShowErrorMessage(R.string.login_arcgis_portal_failed, e.message)
                }
            } else {
                val credential = Credential.fromJson(KeyringUtils.retrievePassword("ArcGIS-Credentials"))
                postClearPreviousWebGISUserData(credential.username)
            }
        }
    }

    /**
     * Dismisses the progress first. While the network is down, the no-network message replaces the
     * specific one; otherwise the detail, which may be null, is formatted into the given resource.
     */
    fun hideProgressAndShowErrorMessage(stringResourceId: Int, message: String?) {
        BaseUiUtils.getInstance().dismissProgress()
        if (BaseNetworkUtils.getInstance().isNetworkOk()) {
            showErrorMessage(Platform.getInstance().getString(stringResourceId, message))
        } else {
            showErrorMessage(Platform.getInstance().getString(R.string.er_no_network))
        }
    }

    override fun onArcGISEnterpriseLoginClick(organisationSsoConfig: OrganisationSsoConfig) {
        // Enterprise uses the same flow as Online; only the config's baseUrl and clientId differ.
        onArcGISOnlineLoginClick(organisationSsoConfig)
    }

    /**
     * ADAL4J based login. The login page is shown in an FxUserAgentDialog and the
     * returned authorisation code is exchanged for a token.
     */
    override fun ssoAcquireToken(@Suppress("UNUSED_PARAMETER") username: String?, @Suppress("UNUSED_PARAMETER") password: String?) {
        // Registers on demand so that the sticky AuthenticationEvent posted by the ADAL callbacks
        // reaches onAuthenticationEvent; the isRegistered check avoids the exception EventBus
        // throws on a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        val organisation = DeviceGlobalData.getOrganisation()

        //
        // Build the authorize endpoint from the organisation's token endpoint
        //
        val authUrl = organisation?.authorityUrl?.replace(
            "token", "authorize"
        )?.replace(
            "windows.net", "microsoftonline.com"
        ) + "?client_id=" + organisation?.clientId + "&response_mode=query&response_type=code&redirect_uri=" + FxAzureUtils.redirectUrl.replace(":", "%3A").replace("/", "%2F")

        if (organisation != null) {
            try {
                val redirectUri = URI(FxAzureUtils.redirectUrl)
                val authorizationEndpoint = URI(authUrl)

                // The dialog is created and shown on the FX thread. The blocking
                // requestAuthorizationCode then runs in the background so that the FX thread stays
                // free to drive the dialog.
                JFxPlatform.runLater {
                    fxUserAgent = FxUserAgentDialog()
                    fxUserAgent!!.show()

                    Platform.getInstance().background {
                        try {
                            val authorizationResponse =
                                fxUserAgent!!.requestAuthorizationCode(authorizationEndpoint, redirectUri)
                            val authCode = authorizationResponse.code

                            val authenticationContextARM = FxAzureUtils.getAuthenticationContext(organisation)
                            LogUtils.i("SSO: FxLoginManager.ssoAcquireToken: Acquiring token by auth code...")
                            // Both outcomes post a sticky AuthenticationEvent for
                            // onAuthenticationEvent. On success, the refresh token is stored first
                            // so that ssoAcquireTokenSilent can use it later.
                            authenticationContextARM.acquireTokenByAuthorizationCode(
                                authCode,
                                organisation.ssoResource,
                                organisation.clientId,
                                redirectUri,
                                object : AuthenticationCallback<AuthenticationResult> {

                                    override fun onSuccess(authenticationResult: AuthenticationResult) {
                                        LogUtils.i("SSO: FxLoginManager.ssoAcquireToken: success")
                                        PrefUtils.getInstance().setStringPref(
                                            State.Prefs.pk_azure_sso_refresh_token.name,
                                            authenticationResult.refreshToken
                                        )
                                        EventBus.getDefault().postSticky(
                                            AuthenticationEvent(
                                                authenticationResult, false, organisation.description
                                            )
                                        )
                                    }

                                    override fun onFailure(exc: Throwable) {
                                        LogUtils.i("SSO: FxLoginManager.ssoAcquireToken: fail", exc)
                                        EventBus.getDefault().postSticky(AuthenticationEvent(exc, false, organisation.description))
                                    }
                                })

                        } catch (ae: AuthorizationException) {
                            LogUtils.w("Error when logging in to SSO url: $authUrl:" + ae.message, ae)

                            // Wrapped into an AuthenticationException with the same code because
                            // onAcquireTokenError handles only that type; it also hides the
                            // dialog.
                            onAcquireTokenError(
                                AuthenticationException(ae.code, ae), organisation.description
                            )
                        }
                    }
                }
            } catch (e: URISyntaxException) {
                // Raised by the URI constructors above, before the dialog is created; it is only
                // logged.
                LogUtils.e("Unable to parse redirect url for ADAL: " + FxAzureUtils.redirectUrl + ":" + e.message, e)
            }
        }
    }

    //
    // Try to get the token silently using the refresh token
    //
    override fun ssoAcquireTokenSilent(@Suppress("UNUSED_PARAMETER") userUniqueId: String) {
        // Shows an indeterminate progress and then exchanges the stored refresh token. Both
        // outcomes post a sticky AuthenticationEvent, and with no organisation no request is made.
        val organisation = DeviceGlobalData.getOrganisation()

        //
        // Show loading dialog for silent login
        //
        FxUiUtils.getInstance().updateOrShowProgress(
            Platform.getInstance().getString(R.string.ws_authenticating_progress_message), -1, false
        )

        try {
            if (organisation != null) {
                val refreshToken = PrefUtils.getInstance().getStringPref(State.Prefs.pk_azure_sso_refresh_token.name, null)
                val authenticationContextARM = FxAzureUtils.getAuthenticationContext(organisation)
                authenticationContextARM.acquireTokenByRefreshToken(
                    refreshToken, organisation.clientId, organisation.ssoResource,

                    object : AuthenticationCallback<AuthenticationResult?> {

                        override fun onSuccess(authenticationResult: AuthenticationResult?) {
                            // Keeps the stored refresh token when the response carries none and
                            // replaces it when a new one is returned.
                            authenticationResult?.refreshToken?.let {
                                PrefUtils.getInstance().setStringPref(State.Prefs.pk_azure_sso_refresh_token.name, it)
                            }
                            EventBus.getDefault().postSticky(
                                AuthenticationEvent(
                                    authenticationResult, false, organisation.description
                                )
                            )
                        }

                        override fun onFailure(exc: Throwable) {
                            EventBus.getDefault().postSticky(
                                AuthenticationEvent(exc, false, organisation.description)
                            )
                        }
                    })
            }

        } catch (e: URISyntaxException) {
            LogUtils.e("Unable to parse redirect url for ADAL: " + FxAzureUtils.redirectUrl + ":" + e.message, e)
        }
    }

    /**
     * Animated: both cards are made visible, and the organisation card is set to opacity 1 with a
     * rotate of 270. The username/password card then fades over 500 ms and is hidden when the fade
     * ends, after which the organisation card turns from 90 to 0 degrees about the Y axis in 350
     * ms. Not animated: the cards swap instantly by visibility and opacity.
     */
    override fun showOrganisation(animate: Boolean) {
        if (animate) {
            organisationContainer!!.setVisible(true)
            usernamePasswordContainer!!.setVisible(true)

            // Swiping right/left animation
            val usernameHide = createFade(usernamePasswordContainer)
            val orgShow = createRotator(organisationContainer, false, false)
            organisationContainer!!.setRotate(270.0)
            organisationContainer!!.setOpacity(1.0)
            val flip = SequentialTransition()
            flip.children.add(usernameHide)
            usernameHide.onFinished = EventHandler { usernamePasswordContainer!!.setVisible(false) }
            flip.children.add(orgShow)
            flip.play()

        } else {
            organisationContainer!!.setVisible(true)
            organisationContainer!!.setOpacity(1.0)

            usernamePasswordContainer!!.setVisible(false)
            usernamePasswordContainer!!.setOpacity(0.0)
        }

    }

    /**
     * Rebuilds the SSO buttons first. Animated: the organisation card fades over 500 ms, then the
     * username/password card, with its transforms cleared and a rotate of 90, turns from 270 to
     * 360 degrees about Y in 350 ms. Unlike showOrganisation, the organisation card is never made
     * invisible here, only transparent.
     */
    override fun showUsernamePassword(animate: Boolean) {
        handleSsoLoginLayoutVisibility()
        if (animate) {
            val orgHide = createFade(organisationContainer)
            val usernameShow = createRotator(usernamePasswordContainer, false, true)

            // Swiping right/left animation
            usernamePasswordContainer!!.getTransforms().clear()
            usernamePasswordContainer!!.setRotate(90.0)
            usernamePasswordContainer!!.setOpacity(1.0)
            usernamePasswordContainer!!.setVisible(true)
            val flip = SequentialTransition()
            flip.children.add(orgHide)
            flip.children.add(usernameShow)
            flip.play()
        } else {
            organisationContainer!!.setOpacity(0.0)
            usernamePasswordContainer!!.setOpacity(1.0)
            usernamePasswordContainer!!.setVisible(true)
        }
    }

    override fun setUsernameText(username: String?) {
        this.username!!.setText(username)
    }

    override fun setPasswordText(password: String?) {
        // onResume calls this with null to clear the field.
        this.password!!.setText(password)
    }

    override fun setOrganisationText(organisationText: String?) {
        // Runs on the foreground thread; the label gets the upper-cased text in the default
        // locale, so "north" shows as "NORTH".
        FxPlatform.getInstance().foreground {
            organisation!!.setText(organisationText)
            organisationLabel!!.setText(organisationText!!.toUpperCase())
        }
    }

    override fun showProgress(message: String) {
        FxUiUtils.getInstance().updateOrShowProgress(
            message, -1, false
        )
    }

    override fun getFirebaseToken() {
        // Nothing to do
    }

    override fun hideProgress() {
        FxUiUtils.getInstance().dismissProgress()
    }

    /**
     * Hides and empties the provider area, then adds one button per SSO config listed for the
     * organisation's description. Each added button makes the area and separator visible again, so
     * they stay hidden when there is no organisation or no config.
     */
    override fun handleSsoLoginLayoutVisibility() {
        agoLoginLayout.setVisible(false)
        agoLoginSeparator.setVisible(false)
        agoLoginLayout.getChildren().clear()
        val organisation = DeviceGlobalData.getOrganisation()

        if (organisation != null) {
            DeviceGlobalData.organisationSsoConfigs.get(organisation.description)?.forEach { ssoConfig ->
                LogUtils.i("Adding Login button for provider ${ssoConfig.providerName}")
                addLoginButtonForSsoProvider(ssoConfig.providerName, ssoConfig.idpId)
            }
        }
    }

    /**
     * Stores idpId as the button id. On click, the handler reads that id back from the event
     * source, parses it to Long and takes the first config in the organisation's current list with
     * that idpId, so the lookup uses the list at click time. A match saves the login prefs, which
     * onEULAAcceptedEvent reads back, and starts the Online or Enterprise flow; other provider
     * types do nothing.
     */
    private fun addLoginButtonForSsoProvider(providerName: String?, idpId: Long) {

        agoLoginLayout.setVisible(true)
        agoLoginSeparator.setVisible(true)
        val children = agoLoginLayout.getChildren()
        val loginButton = JFXButton()

        loginButton.id = idpId.toString()
        loginButton.isMnemonicParsing = false
        loginButton.onMouseClicked = EventHandler {
            with(instance as FxLoginManager) {
                val idpIdInLoginButton = ((it.source as Control).id).toString()

                val organisation = DeviceGlobalData.getOrganisation()
                val orgConfigList = DeviceGlobalData.organisationSsoConfigs.get(organisation!!.description)
                var selectedOrgConfig: OrganisationSsoConfig? = null

                if (orgConfigList != null) {
                    for (config in orgConfigList) {
                        if (config.idpId == idpIdInLoginButton.toLong()) {
                            selectedOrgConfig = config
                            break
                        }
                    }
                }

                selectedOrgConfig?.let { config ->
                    when (config.providerType) {
                        "Arcgis Online" -> {
                            State.getInstance().setLoginPrefs("Arcgis Online", config.providerName)
                            instance?.onArcGISOnlineLoginClick(config)
                        }
                        "Arcgis Enterprise" -> {
                            State.getInstance().setLoginPrefs("Arcgis Enterprise", config.providerName)
                            instance?.onArcGISEnterpriseLoginClick(config)
                        }
                    }
                }
            }
        }

        loginButton.prefHeight = 64.0
        loginButton.prefWidth = 350.0
        loginButton.styleClass.addAll(
            "login-button", "sso-login-button"
        )
        loginButton.textAlignment = TextAlignment.LEFT
        loginButton.text = Platform.getInstance().getString(
            R.string.sso_login_button_text, providerName
        )
        loginButton.graphicTextGap = 10.0
        loginButton.setWrapText(true)

        val loginIcon = ImageView()
        loginButton.alignment = Pos.CENTER_LEFT
        loginIcon.fitWidth = 40.0
        loginIcon.isPreserveRatio = true

        // A string with no URL scheme is resolved by JavaFX as a classpath resource.
        loginIcon.image = Image("com/welvavex/unity/ui/login/esri-logo-white.png")
        loginButton.graphic = loginIcon
        children.add(loginButton)
    }

    /**
     * Returns a 500 ms fade from fully opaque to transparent. It does not change visibility, so
     * callers hide the node themselves where needed.
     */
    private fun createFade(card: Node?): FadeTransition {
        val rotator = FadeTransition(Duration.millis(500.0), card)
        rotator.fromValue = 1.0
        rotator.toValue = 0.0
        return rotator
    }


    /**
     * Builds a single 350 ms turn about the Y axis. With hide set, the node turns away from
     * face-on (0 to 90, or 360 to 270) with EASE_OUT. Otherwise it turns back to face-on (270 to
     * 360 when rightToLeft, else 90 to 0) with EASE_IN. Only the hide=false cases are used in this
     * file.
     */
    private fun createRotator(
        card: Node?, hide: Boolean, rightToLeft: Boolean
    ): RotateTransition {
        val rotator = RotateTransition(Duration.millis(350.0), card)
        rotator.axis = Rotate.Y_AXIS
        if (hide) {
            // 0 -> 90 or 360 -> 270
            if (rightToLeft) {
                rotator.fromAngle = 0.0
                rotator.toAngle = 90.0
            } else {
                rotator.fromAngle = 360.0
                rotator.toAngle = 270.0
            }

            rotator.interpolator = Interpolator.EASE_OUT
        } else {
            // 270 -> 360 or 90 -> 0
            if (rightToLeft) {
                rotator.fromAngle = 270.0
                rotator.toAngle = 360.0
            } else {
                rotator.fromAngle = 90.0
                rotator.toAngle = 0.0
            }

            rotator.interpolator = Interpolator.EASE_IN
        }
        rotator.cycleCount = 1

        return rotator
    }

    /**
     * Carries either a result or an error, chosen by constructor overload, and the other field
     * stays null. Every event posted in this file has silent set to false.
     */
    class AuthenticationEvent {
        @Suppress("MemberVisibilityCanBePrivate")
        var result: AuthenticationResult? = null
        var error: Throwable? = null
        var silent: Boolean
        var organisationName: String?

        constructor(result: AuthenticationResult?, silent: Boolean, organisationName: String?) {
            this.result = result
            this.silent = silent
            this.organisationName = organisationName
        }

        constructor(error: Throwable?, silent: Boolean, organisationName: String?) {
            this.error = error
            this.silent = silent
            this.organisationName = organisationName
        }
    }
}
