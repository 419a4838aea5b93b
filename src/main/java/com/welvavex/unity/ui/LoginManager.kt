package com.welvavex.unity.ui

import android.util.Log
import android.widget.Toast
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.common.Platform
import com.welvavex.common.db.CommonDatabaseHelper
import com.welvavex.common.location.TransformationUtils
import com.welvavex.common.model.global.DeviceUsers
import com.welvavex.common.model.global.OrganisationSsoConfig
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.common.util.StringUtils
import com.welvavex.unity.BaseAgoUtils
import com.welvavex.unity.BaseAzureUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CityworksOperationalState
import com.welvavex.unity.cityworks.common.CityworksUserSync
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.data.Token
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.SyncSummary
import com.welvavex.unity.db.config.UserData
import com.welvavex.unity.db.work.AttachmentDataUtils
import com.welvavex.unity.eula.EULAAcceptedRequest
import com.welvavex.unity.location.BaseLocationTrackingService
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.model.config.UnityConfigSync
import com.welvavex.unity.util.UploadUtil
import com.welvavex.unity.util.getText
import com.welvavex.unity.ws.OrganisationApi
import com.welvavex.unity.ws.SyncManager
import com.welvavex.unity.ws.SyncService
import com.welvavex.unity.ws.TaskFactory
import com.welvavex.unity.ws.TokenManager
import com.welvavex.unity.ws.UnityService
import com.welvavex.unity.ws.UserTask
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.ws.FilteredCookieManager
import com.welvavex.util.android.ws.WebServiceException

import java.net.CookieHandler
import java.net.URI
import java.net.URISyntaxException
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Base manager class for various login processes required for on-boarding an employee for MOE application.
 */
abstract class LoginManager {

    protected var subscribed = false

    companion object {

        /**
         * One shared instance for the process; null until setInstance is called.
         */
        @JvmStatic
        var instance: LoginManager? = null

        /**
         * Cleared after the first dev auto-login and never set back to true in this class.
         */
        private var devAutoLogin = true

        /**
         * Each tag value must stay distinct; the confirm and cancel handlers match on the exact
         * string.
         */
        private const val DIALOG_TAG_DELETE_EVERYTHING_AND_SYNC = "DIALOG_TAG_CONFIG_DATA_NEW_SERVER_VERSION "

        private const val DIALOG_TAG_CONFIG_DATA_FORCE_SYNC_CONFIG = "DIALOG_TAG_CONFIG_DATA_FORCE_SYNC_CONFIG"

        private const val DIALOG_TAG_CONFIG_DATA_RECOMMENDED_SYNC_CONFIG = "DIALOG_TAG_CONFIG_DATA_RECOMMENDED_SYNC_CONFIG"

        private const val DIALOG_TAG_WARN_IGNORE_CLEAR_DATA = "DIALOG_TAG_WARN_IGNORE_CLEAR_DATA"

        private const val TAG_TOAST_DISMISSED = "TAG_TOAST_DISMISSED"

        const val ARCGIS_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob"

        const val ARCGIS_REDIRECT_URI_MOBILE = "trimbleunity-app://auth"

        const val UNITY_LOGIN = "Unity"

        const val ARCGIS_ONLINE_LOGIN = "Arcgis Online"

        const val ARCGIS_ENTERPRISE_LOGIN = "Arcgis Enterprise"

        const val AZURE_SSO_LOGIN = "Azure SSO"
    }

    /*
    When login screen's onCreate executes, set the screen's objects to have the contents entered by user previously.
     */
    open fun onCreate(sender: Any, firstLoad: Boolean) : Boolean {

        val previousOrg = DeviceGlobalData.getOrganisationName()
        val previousUser = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_username.name, null)

        val providerName = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_sso_provider_name.name, null)
        // The plain username is prefilled only on the first load and only when no SSO provider
        // name is stored.
        if (((firstLoad) && (null == providerName))) {
            setUsernameText(previousUser)
        }

        if (!previousOrg.isNullOrBlank()) {
            val orgData = DeviceGlobalData.getOrganisation()
            if (orgData != null) {
                setOrganisationText(previousOrg)
                if (orgData.isSso()) {
                    val azureDisplayableId = PrefUtils.getInstance()
                            .getStringPref(State.Prefs.pk_azure_sso_displayable_id.name, null)
                    setUsernameText(azureDisplayableId)

                    val azureUserId = PrefUtils.getInstance()
                            .getStringPref(State.Prefs.pk_azure_sso_user_id.name, null)
                    if (azureUserId != null) {
                        // Enable silent token acquisition
                        val azureUserName = PrefUtils.getInstance()
                                .getStringPref(State.Prefs.pk_login_username.name, null)
                        // Throws if the organisation row has no description.
                        val orgName = orgData.description!!
                        initializeDBHelpers(orgName, previousUser)
                        State.getInstance().setLoginPrefs(AZURE_SSO_LOGIN, null)
                        // The user is looked up by the stored login username, not by the Azure
                        // displayable id.
                        val userData = ConfigData.nameUsers[azureUserName]
                        if (userData != null) {
                            // getSyncTaskSet has side effects: it resets the Cityworks status and,
                            // offline with a Cityworks classification, dismisses progress.
                            val pendingSyncTasks = getSyncTaskSet(userData, userData.id)
                            if (pendingSyncTasks.syncTaskSet == null) {
                                LogUtils.i("SSO bypass login screen.")
                                // Known user with nothing to sync: login completes without the
                                // screen. This is the only path that returns false.
                                postLogin(userData)
                                return false
                            }
                        }
                        // Reached when the user is unknown locally or a sync is pending; the token
                        // is then acquired silently.
                        ssoAcquireTokenSilent(azureUserId)
                    }
                } else if (null != providerName && null != previousUser && isArcgisUserCredentialCacheAvailable()) {
                    BaseUiUtils.getInstance().updateOrShowProgress(getText(R.string.logging_in), 0, false)
                    postArcgisOnlineAuthentication(previousUser)
                } else {
                    // A provider name without a stored user means the ArcGIS credentials cannot be
                    // matched to anyone, so they are discarded.
                    if (null != providerName && null == previousUser) {
                        //cleaning old credentials along with AGO
                        LogUtils.i("Removing old arcgis credentials")
                        BaseAgoUtils.instance.logout()
                    }
                    showUsernamePassword(false)
                }
            } else {
                showOrganisation(false)
            }
        }
        return (true)
    }

    /*
        To Verify if ArcGis credential cache is available.
     */
    abstract fun isArcgisUserCredentialCacheAvailable(): Boolean

    /*
        Checks whether the ArcGIS Online user is known locally and has no pending sync, so the login can be completed silently.
     */
    fun canDoArcgisOnlineSilentLogin(userData: UserData?): Boolean {
        if (userData != null) {
            val pendingSyncTasks = getSyncTaskSet(userData, userData.id)
            // True only when no sync task set is pending for a known user; a null user always
            // gives false.
            return pendingSyncTasks.syncTaskSet == null
        }
        return false
    }

    /*
        When activity's onPause executes, unRegister to EventBus class.
     */
    open fun onPause() {
        EventBus.getDefault().unregister(this)
        subscribed = false
    }

    /*
        OnResume of the activity this method will be triggered and this check whether user has selected the dev auto login option.
        If so, the app logs in automatically once with the stored username and password.
     */
    open fun onResume(sender: Any) {

        // OnResume get executed every time when activity come to from while it was on background, So register again if not registered
        if (!subscribed) {
            // EventBus throws when an already registered subscriber registers again, so the flag
            // guards repeated onResume calls.
            EventBus.getDefault().register(this)
            subscribed = true
        }

        val previousOrg = DeviceGlobalData.getOrganisationName()
        val devAutoLoginPref = PrefUtils.getInstance().getBooleanPref(State.Prefs.pk_dev_auto_login.name, false)
        val previousUser = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_username.name, null)
        val devPassword = PrefUtils.getInstance().getStringPref(State.Prefs.pk_dev_password.name, null)

        // devAutoLogin lives in the companion object, so the dev auto-login fires at most once per
        // process, even across LoginManager instances and repeated onResume calls.
        if (devAutoLogin && devAutoLoginPref
                && previousOrg != null && previousUser != null && !devPassword.isNullOrEmpty()) {
            devAutoLogin = false
            login(previousUser, devPassword, previousOrg);
        }
    }

    /**
     * Helper method to show eula default response form.
     */
    protected open fun showEula() {
        // With a Cityworks mobile subscription the EULA is never shown; a default acceptance is
        // sent instead.
        if (ConfigData.isCityworksMobileSubscriptionEnabledForOrg()) {
            LogUtils.i("Cityworks user subscription found. ByPassing EULA --------")
            //Cityworks mobile subscribed sending default response
            EULAAcceptedRequest.make().send()
        } else {
            EventBus.getDefault().postSticky(ShowEulaEvent())
        }
    }


    /**
     * Fires event to post error message to be shown on UI.
     */
    protected fun showErrorMessage(message: String) {
        // Posted sticky so the latest error, or its clearing by null, reaches a screen that
        // registers later.
        EventBus.getDefault().postSticky(LoginErrorEvent(message))
    }

    /**
     * Fires event to clear any previous error message shown on UI.
     */
    protected fun hideErrorMessage() {
        EventBus.getDefault().postSticky(LoginErrorEvent(null))
    }

    /**
     * This method is called when user fill the Organisation Field
     * Checks an organisation or data server URL is available, resets the stored
     * user details when the organisation changed and then retrieves the organisation.
     */
    public fun retrieveOrganisation(organisationName: String) {
        // Clear any error message from previous attempt
        hideErrorMessage()

        // Check for valid organisation name
        val dataServerUrl = State.getInstance().getDataServerUrl(organisationName)
        // Proceeds when either a name is entered or a data server URL exists for it. An empty name
        // with a known data server URL is accepted.
        if (!organisationName.isEmpty() || !dataServerUrl.isNullOrBlank()) {

            // Get the previous organisation name
            val previousOrg = DeviceGlobalData.getOrganisationName()
            // The comparison ignores case, so "Acme" and "acme" count as the same organisation and
            // keep the stored credentials.
            if (!organisationName.equals(previousOrg, true)) {

                LogUtils.i("Login organisation has changed from '" + previousOrg + "' to '" + organisationName + "'")

                // Set username and password as NULL if organisation changed
                setUsernameText(null)
                setPasswordText(null)
                // Stored SSO ids from the old organisation are also removed below, so onCreate
                // cannot silently log into the wrong organisation.
                PrefUtils.getInstance().remove(State.Prefs.pk_login_username.name)

                // Check if user changed organisation after sso click.
                PrefUtils.getInstance().remove(State.Prefs.pk_azure_sso_user_id.name)
                PrefUtils.getInstance().remove(State.Prefs.pk_azure_sso_displayable_id.name)
            }

            val organisationDbRow = DeviceGlobalData.getOrganisation(organisationName)

            if (organisationDbRow != null) {
                // organisation details found

                setOrganisationText(organisationName)
                PrefUtils.getInstance().setStringPref(State.Prefs.pk_login_organisation.name, organisationDbRow.description)

                // Throws if the stored organisation row has no description.
                val organisationDescription = organisationDbRow.description!!

                postRetrieveOrganisation(organisationDescription)

            } else {
                setOrganisationText(organisationName)
                // organisation details not found
                postClearDataFromPreviousOrganisation(organisationName)
            }

        } else {
            // no organisation name entered
            LogUtils.w("Attempt to login with no organisation and no data server URL")
            val message = Platform.getInstance().getString(R.string.er_no_organisation)
            showErrorMessage(message)
        }
    }

    /**
     * Based on the dialog TAG, clears and re-syncs the data or continues the login
     */
    @Subscribe
    fun onConfirmGenericDialog(event: DialogConfirmEvent<*>) {
        val tag = event.tag
        when (tag) {
            DIALOG_TAG_DELETE_EVERYTHING_AND_SYNC -> {
                LogUtils.i("User chose to delete and re-sync all data for new server/version")
                ClearDataTask(true).start()
            }
            // Config-only resyncs keep work orders; only user-level config is cleared.
            DIALOG_TAG_CONFIG_DATA_FORCE_SYNC_CONFIG, DIALOG_TAG_CONFIG_DATA_RECOMMENDED_SYNC_CONFIG -> {
                ClearDataTask(false).start()
            }

            DIALOG_TAG_WARN_IGNORE_CLEAR_DATA -> {
                LogUtils.w("User ignored warning about to re-sync config data for new server")
                // Ignoring the warning continues the login with the stored username and no data
                // cleared.
                postCheckServerVersion()
            }
        }
    }


    /**
     * Clear current config data and set that for new user
     */
    fun postClearPreviousWebGISUserData(username: String) {

        val previousOrg = DeviceGlobalData.getOrganisationName()

        if (previousOrg != null) {
            // Create the database directory for this organisation and user
            initializeDBHelpers(previousOrg, username)
            var providerName =PrefUtils.getInstance()
                .getStringPref(State.Prefs.pk_login_sso_provider_name.name, null)
            var organisationName =PrefUtils.getInstance()
                .getStringPref(State.Prefs.pk_login_organisation.name, null)

            // The provider name is stored against the organisation before the user data is read.
            DeviceUsers.updateSsoProviderNameForOrg(organisationName, providerName)

            val userData = ConfigData.nameUsers[username]

            // The bypass needs a non-blank username, a locally known user and no pending sync;
            // otherwise full ArcGIS authentication runs.
            if (userData != null && username.isNotBlank() && canDoArcgisOnlineSilentLogin(userData)) {
                // set the user name preference for use during postLogin()
                PrefUtils.getInstance().setStringPref(State.Prefs.pk_login_username.name, username)
                LogUtils.i("ArcGIS Online bypass login flow")
                postLogin(userData)
            } else {
                try {
                    hideProgress()
                    postArcgisOnlineAuthentication(username)
                } catch (e: java.lang.Exception) {
                    hideProgress()
                    LogUtils.e("Failed to load with exchanged Unity Token", e)
                    showErrorMessage(
                        Platform.getInstance()
                            .getString(R.string.login_arcgis_login_failed, "Failed to get Unity Token!")
                    )
                }
            }
        }
    }

    /**
     * Cancel data delete request and log out
     */
    @Subscribe
    fun onCancelGenericDialog(event: DialogCancelEvent<*>) {
        val tag = event.tag

        if (tag == DIALOG_TAG_DELETE_EVERYTHING_AND_SYNC) {
            // delete all and re-sync required
            LogUtils.w("User chose NOT to re-sync config data for new server")
            // Not cancelable; confirming it is handled by onConfirmGenericDialog as
            // DIALOG_TAG_WARN_IGNORE_CLEAR_DATA. Cancelling the forced config dialog has no
            // handler here.
            BaseUiUtils.getInstance().show(DialogArgs<Any>(Platform.getInstance().getString(
                            R.string.er_stale_config_data_title), Platform.getInstance().getString(R.string.er_stale_config_data))
                    .setTag(DIALOG_TAG_WARN_IGNORE_CLEAR_DATA).setError(true).setCancelable(false))
        } else if (tag == DIALOG_TAG_CONFIG_DATA_RECOMMENDED_SYNC_CONFIG) {
            LogUtils.w("User ignored recommended config re-sync for new configuration changes")
            postCheckServerVersion()
        }
    }

    /** This is a task to clear the data when user changed the organisation **/
    class ClearDataTask(private val clearWorkOrders: Boolean) :
        Task<SimpleTaskResult>("Clear data from prev org", State.getInstance().getTaskIdGenerator(), State.getInstance().getTaskResultStore()) {
        var showProgress = true

        override fun runTask(): SimpleTaskResult {
            val start = System.currentTimeMillis()
            var status = WebServiceException.ErrorStatus.FAILURE

            // The backup is taken before anything is deleted.
            UploadUtil.createBackup()

            var cacheCleared = true

            if (clearWorkOrders) {
                cacheCleared = WorkData.clearAll()
                State.getInstance().setModifiedWorkOrderIds(ArrayList())
                State.getInstance().setModifiedRelatedWorkOrderIds(ArrayList())
                State.getInstance().setModifiedFormIds(ArrayList())
                State.getInstance().modifiedCityworksDomainItemIds = emptyList()
            }

            // Kotlin's Boolean "and" is not short-circuit, so user-level config is still cleared
            // when the work order clear failed. The result is a success only if both succeed.
            cacheCleared = cacheCleared and ConfigData.clearUserLevelConfig(false)

            LogUtils.i("Cache cleared successfully")
            if (cacheCleared) {
                status = WebServiceException.ErrorStatus.SUCCESS
            }

            val finish = Date()
            LogUtils.i("  ...finished $taskName task $id (took ${finish.time - start} ms)")
            return SimpleTaskResult(finish, status)
        }

        override fun getInitialMessage(): String? {
            return Platform.getInstance().getString(R.string.ws_clear_data_progress_message)
        }

        override fun isPublishProgressEvents(): Boolean {
            return showProgress
        }

        /**
         * Sticky, so a subscriber that registers after the task finished, for example on onResume,
         * still gets the result.
         */
        override fun isSticky(): Boolean {
            return true
        }
    }

    /**
     * Handles progress and completion of the task clearing the data of the previous organisation
     */
    @Subscribe(sticky = true)
    fun onClearDataTask(task: ClearDataTask) {
        // The sticky event is removed first, so a later re-registration in onResume does not
        // deliver this task state again.
        EventBus.getDefault().removeStickyEvent(task)

        val result = task.result
        val progress = task.progress

        if (result == null) {
            // Task not yet completed

            if (progress != null) {
                val progressMsg = progress.message
                showProgress(progressMsg)
            }
        } else {
            //clear data task completed
            BaseUiUtils.getInstance().dismissProgress()
            hideProgress()

            val success = !result.isError
            LogUtils.i("Data cleared " + if (success) "successfully" else "with errors")

            // Cache clear result uses toast
            val finalResult = if (success)
                R.string.config_clear_success
            else
                R.string.config_clear_fail
            Platform.getInstance().showToast(finalResult, Toast.LENGTH_SHORT, TAG_TOAST_DISMISSED)

            // After clearing details from old orgs, retrieve the organisation data again
            val organisationName = DeviceGlobalData.getOrganisationName()
            // After clearing, retrieval starts again for the stored organisation, which now has no
            // user data.
            if (organisationName != null)
                postClearDataFromPreviousOrganisation(organisationName)
        }
    }

    /**
     * Logs out the previous user, stores the organisation and, for a first login of the organisation,
     * fetches the organisation details remotely, finally posting them or an error notification
     */
    private fun postClearDataFromPreviousOrganisation(organisation: String) {
        LogUtils.i("LoginManager.postClearDataFromPreviousOrganisation() for organisation: $organisation")

        // To force logout old user when organisation changed and config data cleared
        State.getInstance().logout(false)

        PrefUtils.getInstance().setStringPref(
                State.Prefs.pk_login_organisation.name, organisation)
        setOrganisationText(organisation)

        val networkOk = BaseNetworkUtils.getInstance().isNetworkOk
        val dataServerUrl = State.getInstance().getDataServerUrl(organisation)

        // No data server URL means a first login for this organisation; the details must be
        // fetched, which needs a network.
        if (dataServerUrl.isNullOrBlank()) {

            // This is first login for the new organisation
            if (networkOk) {
                // Runs on an IO coroutine, so postRetrieveOrganisation is called off the UI
                // thread. That is why it posts showUsernamePassword through foreground.
                CoroutineScope(Dispatchers.IO).launch {
                    LogUtils.i("Launching new task to retrieve organisation details for '$organisation'")

                    val api = OrganisationApi(organisation)
                    val answer = api.getOrganisationDetails()

                    if (answer.isFailure) {
                        val message = Platform.getInstance().getString(R.string.er_no_organisation)
                        Platform.getInstance().foreground({
                            showErrorMessage(message)
                        })
                    } else {

                        // A successful answer with a null value does nothing, so the user sees
                        // neither an error nor the credential fields.
                        val result = answer.value

                        if (result != null) {
                            LogUtils.i("Organisation '" + result + "' retrieved successfully from directory")
                            PrefUtils.getInstance()
                                    .setStringPref(State.Prefs.pk_login_organisation.name, result)
                            postRetrieveOrganisation(result)
                        }
                    }
                }
            } else {
                val title = Platform.getInstance().getString(R.string.er_first_login_offline_title)
                val message = Platform.getInstance().getString(R.string.er_first_login_offline)
                BaseUiUtils.getInstance().show(DialogArgs<Any>(title, message).setError(true))
            }
        } else {
            postRetrieveOrganisation(organisation)
        }
    }

    /**
     * Stores the tenant of the organisation.
     * Checking orgaisation supports SSO or not and if SSO supports acquires the token, otherwise shows the username and password fields
     */
    protected open fun postRetrieveOrganisation(organisationName: String) {

        val orgData = DeviceGlobalData.getOrganisation(organisationName)
        // Stores a null tenant when the organisation is not known locally.
        PrefUtils.getInstance()
                .setStringPref(State.Prefs.pk_login_tenant.name, orgData?.tenant)

        if (orgData != null && orgData.isSso()) {
            ssoAcquireToken()
        } else {
            Platform.getInstance().foreground({ showUsernamePassword(true) })
        }
    }

    /**
     * Calls sso acquire token method
     */
    fun ssoAcquireToken() {
        State.getInstance().setLoginPrefs(AZURE_SSO_LOGIN, null)
        ssoAcquireToken(null, null)
    }

    /**
     * Sign in the user using Azure Active Directory SSO
     */
    abstract fun ssoAcquireToken(username: String?, password: String?)

    /**
     * Acquire token silently in the background
     */
    protected abstract fun ssoAcquireTokenSilent(userUniqueId: String)

    /** Signs user out of Azure SSO.  */
    private fun ssoLogout() {
        BaseAzureUtils.getInstance().logout()
    }


    protected abstract fun showOrganisation(animate: Boolean)

    protected abstract fun showUsernamePassword(animate: Boolean)

    protected abstract fun setUsernameText(username: String?)

    protected abstract fun setPasswordText(password: String?);

    protected abstract fun setOrganisationText(organisationText: String?)

    protected abstract fun showProgress(message: String)

    protected abstract fun hideProgress()

    protected abstract fun getFirebaseToken()

    /*
    *When this method get called then on Login button click method will log in to the app using username and password
     */
    fun login(username: String?, password: String?, organisationName: String) {
        // The login type is recorded before validation, so it is set even when the attempt fails
        // on empty fields.
        State.getInstance().setLoginPrefs(UNITY_LOGIN, null)
        hideErrorMessage()
        LogUtils.i("Login to app on MOE platform for user '$username' for organisation '$organisationName' at: ${Date()}")

        val organisationData = DeviceGlobalData.getOrganisation()
        if (organisationData != null && organisationData.isSso()) {
            // SSO organisations pass the fields straight to token acquisition, even when they are
            // blank.
            ssoAcquireToken(username, password)
        } else if (username.isNullOrBlank()) {
            LogUtils.w("Attempt to login with no username")
            val message = Platform.getInstance().getString(R.string.er_login_no_credentials)
            showErrorMessage(message)
        } else if (password.isNullOrBlank()) {
            LogUtils.w("Attempt to login with no password")
            val message = Platform.getInstance().getString(R.string.er_login_no_password)
            showErrorMessage(message)
        } else {
            // Whitespace around the username and password is removed only here, not on the SSO
            // path.
            postLogin(username.trim(), password.trim())
        }
    }
    /*
        Logs in the ArcGIS user with the given user name in the background
     */
    fun postArcgisOnlineAuthentication(userName: String) {
        // The username preference and Cityworks variables are set in the background; only hiding
        // the error is posted to the UI thread.
        Platform.getInstance().background {
            Platform.getInstance().foreground {
                hideErrorMessage()
            }

            // set the user name preference for use during postLogin()
            PrefUtils.getInstance().setStringPref(State.Prefs.pk_login_username.name, userName)
            // runBlocking makes the Cityworks token values available before postLogin runs on this
            // background thread.
            runBlocking {
                setVariablesForFetchingCityworksToken()
            }
            postLogin(userName, null)
        }
    }

    /*
        Logs in with the token and organisation passed from support login, without credential fields
     */
    fun supportLoginWithUnityTokenAndOrgUrl(token: Token, orgUrl: String, org: String, payloadDetails: Token.Payload) {

        hideErrorMessage()
        // An already initialised user helper means another user's data is open, so its config is
        // cleared and that user logged out first.
        if (CommonDatabaseHelper.isUserHelperInitialized()) { // clean up existing config data
            ConfigData.clearUserLevelConfig(false)
            State.getInstance().logout(true)
        }

        initializeDBHelpers(org, payloadDetails.userName)

        GlobalScope.launch {

            // The auth value is compared case-insensitively, so "OAuth2" also selects the access
            // token exchange.
            val oAuthLogin = payloadDetails.auth.equals("oauth2", true)

            TokenManager.getInstance().setToken(token)
            // Roles are derived from the token, so they are refreshed every time the token is
            // replaced.
            TokenManager.getInstance()
                .updateLoggedInUserRoles(token.token) //When token updated, roles have to be updated

            PrefUtils.getInstance().setBooleanPref(State.Prefs.pk_is_support_org.name, true)
            // store Org name
            PrefUtils.getInstance().setStringPref(State.Prefs.pk_login_organisation.name, org)
            State.getInstance().setSupportToken(token.token)

            val api = OrganisationApi(org)
            val answer = api.getOrganisationDetails()
            if (answer.isFailure) {
                BaseUiUtils.getInstance().show(
                    DialogArgs<Any>(
                        Platform.getInstance().getString(R.string.er_no_organisation_title),
                        Platform.getInstance().getString(R.string.er_no_organisation_data)
                    )
                )
            } else {

                setOrganisationText(org)

                if (oAuthLogin) {
                    val url = State.getInstance().getDataServerUrl()
                    val srvc = UnityService(url)
                    val accessTokenResponse =
                        srvc.getAccessTokenForUnityToken()
                    if (accessTokenResponse.isSuccess) {
                        val accessToken = accessTokenResponse.value
                        BaseAgoUtils.instance.supportAccessToken = accessToken
                    }
                }

                LogUtils.i("Launching new task to retrieve user details for '" + payloadDetails.getUserName() + "' from Support URL")
                val result = TaskFactory.createDownloadUserDetailFromTokenTask(
                    "Get Current User Details",
                    State.getInstance().getTaskResultStore()
                )
                    .runSynchronously() as SimpleTaskResult

                val userId = result.payload?.toLongOrNull()
                if (userId == null) {
                    LogUtils.e("Unable to retrieve user details for '" + payloadDetails.getUserName() + "' from Support URL")
                    val titleAndMessage = DialogArgs.getTitleAndMessage(null, null, WebServiceException.ErrorStatus.UNKNOWN, false)
                    showErrorMessage(titleAndMessage.a + "\n" + titleAndMessage.b)
                    return@launch
                }

                PrefUtils.getInstance()
                    .setStringPref(State.Prefs.pk_login_username.name, payloadDetails.getUserName())
                SyncManager.getInstance()
                    .manualSync(userId, SyncService.SyncTaskSet.FULL, true)
            }
        }

    }

    /** Post on UI thread for token acquired code once silent or active acquisition has occurred  */
    protected fun postAcquireToken(username: String, userId: String) {
        Platform.getInstance().foreground(true) {
            setUsernameText(username)
            hideErrorMessage()

            PrefUtils.getInstance().setStringPref(
                    State.Prefs.pk_azure_sso_displayable_id.name, username)
            PrefUtils.getInstance().setStringPref(
                    State.Prefs.pk_azure_sso_user_id.name, userId)

            postLogin(username, password = null)

        }
    }

    protected fun postLogin(username: String, password: String?) {
        val networkOk = BaseNetworkUtils.getInstance().isNetworkOk
        var userName = username

        val orgData = DeviceGlobalData.getOrganisation()
        if (orgData != null) {
            if (orgData.isSso()) {
                userName = username.split("@".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            }
            val orgName = orgData.description!!
            initializeDBHelpers(orgName, userName)
        }

        PrefUtils.getInstance().setStringPref(State.Prefs.pk_login_username.name, userName)
        State.getInstance().setPassword(password)
        SortConfigCache.resetSortOptions()

        // Login errors are shown only when offline. Online, a failed local check falls through to
        // the remote UserTask instead.
        val user = localLogin(username, password, !networkOk)
        if (user != null) {
            LogUtils.i("Successful local login for '$user'")
            postLogin(user)
        } else if (networkOk) {
            // Attempt a remote login with the server
            LogUtils.i("Launching new task to retrieve user details for '$username' after unsuccessful local login")
            UserTask(username, password, true).start()
        } else {
            LogUtils.w("Unsuccessful local login for '$username' with no network")
        }

    }

    /*
    * Passing organisationName and username to create db directory structure and insert user into DB
    * Clears config related preferences as well
    */

    private fun initializeDBHelpers(organisationName: String, username: String) {
        // The token is deleted first so a token from the previous user or organisation is never
        // used with the new user's databases.
        TokenManager.getInstance().deleteToken()

        // First login of this user in this organisation inserts a row; later logins only update
        // the last-logged-in time.
        if (!DeviceUsers.isUserAlreadyExist(organisationName, username)) {
            DeviceUsers.insertNewUser(organisationName, username)
        } else {
            DeviceUsers.updateLastLoggedIn(organisationName, username)
        }
        val fileDirectory = DeviceUsers.getUserDirectoryPath(organisationName, username)
        // The directory must be set before initialiseDatabaseHelpers, which opens the helpers in
        // that directory.
        CommonDatabaseHelper.setDirectory(fileDirectory)

        // Initialise all database helpers
        State.getInstance().initialiseDatabaseHelpers()

        // Clear config related preferences even when no config data sync happens
        ConfigData.clearCache()
        // Caches are cleared after the helpers switch, so no config from the previous user's
        // database survives. Preferences are then checked against the new user.
        ConfigData.clearUserCache()
        State.getInstance().checkAndUpdatePreferences()

        initUnitOfMeasurementSetting()
    }

    /** Search locally for user details  */
    private fun localLogin(username: String, password: String?, showErrors: Boolean): UserData? {
        val user = ConfigData.nameUsers[username]

        // First check the user exists in the local database
        if (user == null) {
            LogUtils.i("User '$username' does not exist in local database")
            if (showErrors) {
                val title = Platform.getInstance().getString(R.string.er_first_login_offline_title)
                val message = Platform.getInstance().getString(R.string.er_first_login_offline)
                BaseUiUtils.getInstance().show(DialogArgs<Any>(title, message))
            }
            return null
        }

        // Next check password hash
        // The stored hash is checked against the entered password. A mismatch fails the local
        // login even when the user exists.
        if (!StringUtils.passwordMatches(password, user.localPasswordHash)) {
            LogUtils.w("Hash password mismatch for user $user in local database")
            if (showErrors) {
                val title = Platform.getInstance().getString(R.string.er_unauthorised_title)
                val message = Platform.getInstance().getString(R.string.er_unauthorised_local)
                showErrorMessage(title + "\n" + message)
            }
            return null
        }

        // Next check password is not expired
        val expiry = user.passwordExpiry
        // An expiry equal to the current time already counts as expired.
        if (expiry != null && expiry.time <= System.currentTimeMillis()) {
            LogUtils.w("Password expired at $expiry for user $user in local database")
            if (showErrors) {
                val title = Platform.getInstance().getString(R.string.er_unauthorised_password_expired_title)
                val message = Platform.getInstance().getString(R.string.er_password_expired_local)
                showErrorMessage(title + "\n" + message)
            }
            return null
        }

        LogUtils.i("User $user logged in using local database")
        return user
    }

    protected fun postLogin(user: UserData) {

        // === Exclude server version from cookie handling ===

        // Excluding this end point from cookie handling
        val fcm: FilteredCookieManager

        // An existing FilteredCookieManager is reused so exclusions added earlier are kept.
        // Otherwise a new one is installed as the process-wide default.
        if (CookieHandler.getDefault() is FilteredCookieManager) {
            fcm = CookieHandler.getDefault() as FilteredCookieManager
        } else {
            fcm = FilteredCookieManager()
            CookieHandler.setDefault(fcm)
        }

        // The endpoint path is appended directly to the data server URL, so that URL must end with
        // a path separator. A malformed result is only logged and login continues.
        val uriString = State.getInstance().getDataServerUrl() + "util/serverversion"
        try {
            fcm.excludeUri(URI(uriString))
        } catch (e: URISyntaxException) {
            LogUtils.e("Error excluding server version URI from cookie handler: " + e.message, e)
        }

        // === Check database version upgrade required ===

        // Check if online database needs upgrading and delete local stale config data
        val canLoginOffline = checkDatabaseVersion()
        if (canLoginOffline) {
            postCheckServerVersion(user)
        }
    }

    suspend fun setVariablesForFetchingCityworksToken() {
        withContext(Dispatchers.Default) {
            // Only ArcGIS Online and Enterprise logins set the Cityworks token values; other login
            // types leave them unchanged.
            if (State.getInstance().getLoginType() == ARCGIS_ENTERPRISE_LOGIN
                || State.getInstance().getLoginType() == ARCGIS_ONLINE_LOGIN
            ) {
                CityworksTokenManager.gisToken = BaseAgoUtils.instance.getArcGISOnlineAccessToken()
                CityworksTokenManager.loginName = (PrefUtils.getInstance().getStringPref(
                    State.Prefs.pk_login_username.name,
                    null
                ))
                var azureProviderName = PrefUtils.getInstance()
                    .getStringPref(State.Prefs.pk_login_sso_provider_name.name, null)
                var selectedConfig =
                    ConfigData.getSelectedOrganisationSsoConfig(azureProviderName, DeviceGlobalData.getOrganisation())
                if (selectedConfig != null) {
                    // The GIS token URL is set only when the selected SSO config has a base URL.
                    selectedConfig.baseUrl?.let { CityworksTokenManager.gisTokenUrl = it }
                }
            }
        }
    }

    /**
     * Checks whether a database version upgrade is available for the organisation.
     * @return true if login can complete without a full delete and re-sync
     */
    private fun checkDatabaseVersion(): Boolean {
        val lastSync = ConfigData.queryLastConfigSync()

        if (lastSync != null) {
            // Every branch except NOT_REQUIRED, and CITYWORKS_FORCE without Cityworks, shows a
            // dialog and returns false. The login then resumes only from onConfirmGenericDialog or
            // onCancelGenericDialog.
            when (lastSync.upgradeRequired) {
                UnityConfigSync.UpgradeRequired.FORCE -> {
                    LogUtils.w("Full delete and sync required...")
                    BaseUiUtils.getInstance().show(DialogArgs<Any>(R.string.data_update_title, R.string.data_update_force).setTag(DIALOG_TAG_DELETE_EVERYTHING_AND_SYNC))
                    return false
                }

                UnityConfigSync.UpgradeRequired.RECOMMENDED -> {
                    LogUtils.w("Full delete and sync recommended...")
                    // The recommended full resync reuses the delete-everything tag. Confirming
                    // clears work orders too, and cancelling leads to the stale-data warning
                    // dialog.
                    BaseUiUtils.getInstance().show(DialogArgs<Any>(R.string.data_update_title, R.string.data_update_recommended).setTag(DIALOG_TAG_DELETE_EVERYTHING_AND_SYNC).setCancelable(true))
                    return false
                }
                UnityConfigSync.UpgradeRequired.FORCE_CONFIG -> {
                    LogUtils.w("Config delete and sync required...")
                    BaseUiUtils.getInstance().show(DialogArgs<Any>(R.string.data_update_title, R.string.data_update_force).setTag(DIALOG_TAG_CONFIG_DATA_FORCE_SYNC_CONFIG))
                    return false
                }
                UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG -> {
                    LogUtils.w("Config delete and sync recommended...")
                    // The Cityworks wording is used only when both a Cityworks module and a
                    // Cityworks classification exist. Both paths use the same tag and are
                    // cancelable.
                    if(CityworksConfig.findCityworksModule() != null) {
                        if(CityworksUserSync.cityworksClassification != null) {
                            BaseUiUtils.getInstance().show(DialogArgs<Any>(R.string.data_update_title, R.string.data_update_recommended_cityworks).setTag(DIALOG_TAG_CONFIG_DATA_RECOMMENDED_SYNC_CONFIG).setCancelable(true))
                            return false
                        }
                    }
                    BaseUiUtils.getInstance().show(DialogArgs<Any>(R.string.data_update_title, R.string.data_update_recommended_config).setTag(
                        DIALOG_TAG_CONFIG_DATA_RECOMMENDED_SYNC_CONFIG).setCancelable(true))
                    return false
                }
                UnityConfigSync.UpgradeRequired.CITYWORKS_FORCE -> {
                    if (CityworksConfig.findCityworksModule() != null) {
                        if (CityworksUserSync.cityworksClassification != null) {
                            LogUtils.w("Cityworks Full delete and sync required...")
                            BaseUiUtils.getInstance().show(
                                DialogArgs<Any>(
                                    R.string.data_update_title, R.string.data_update_force
                                ).setTag(DIALOG_TAG_DELETE_EVERYTHING_AND_SYNC)
                            )
                            return false
                        }
                    }
                    // Without a Cityworks module and classification the forced Cityworks resync
                    // does not apply. The flag is downgraded and stored, so later logins do not
                    // evaluate it again.
                    lastSync.upgradeRequired = UnityConfigSync.UpgradeRequired.NOT_REQUIRED
                    ConfigData.insertSync(lastSync)
                    return true
                }
                UnityConfigSync.UpgradeRequired.NOT_REQUIRED -> {
                    return true
                }
                null -> {}
            }// neither a full delete nor a config delete is required, go for login
            // fall through
        }

        // default case
        return true
    }

    /**
     * Checks the server version for the user stored in the login preferences.
     */
    private fun postCheckServerVersion() {
        val sUserName = PrefUtils.getInstance().getStringPref(
                State.Prefs.pk_login_username.name, null)

        // A missing username here means the flow cannot find the user, so an unknown error dialog
        // is shown and the login stops.
        if (sUserName.isNullOrBlank()) {
            LogUtils.e("Unexpected empty username after successful login")
            BaseUiUtils.getInstance().show(DialogArgs<Any>().setErrorStatus(WebServiceException.ErrorStatus.UNKNOWN))
            return
        }

        val userData = ConfigData.nameUsers[sUserName]

        if (userData == null) {
            LogUtils.e("Can't find database user '" + sUserName + "' from successful login task")
            BaseUiUtils.getInstance().show(DialogArgs<Any>().setErrorStatus(WebServiceException.ErrorStatus.UNKNOWN))
            return
        }

        postCheckServerVersion(userData)
    }

    /**
     * Launches any pending sync for the user, then completes the login unless the sync runs in the foreground
     * @param user the user that logged-in successfully
     */
    private fun postCheckServerVersion(user: UserData) {
        // check data and preferences with user account
        val userId = user.id

        // get pending sync tasks
        val syncTasks: PendingSyncTasks = getSyncTaskSet(user, userId)

        // Last server version always checked when network is OK
        var finalSyncTasks: PendingSyncTasks = if (syncTasks.syncTaskSet == null && BaseNetworkUtils.getInstance().isNetworkOk) {
            // With nothing pending and the network up, the app version check still runs, but in
            // the background so the login goes straight on to postConfigSync.
            PendingSyncTasks(SyncService.SyncTaskSet.CHECK_APP_VERSIONS, false)
        } else {
            syncTasks
        }

        var runInForeground = finalSyncTasks.foreground

        // launch sync task
        if (finalSyncTasks.syncTaskSet != null) {

            // A pending sync with no network blocks the login entirely; the user gets the offline
            // first-sync dialog and is not logged in.
            if (!BaseNetworkUtils.getInstance().isNetworkOk) {
                val title = Platform.getInstance().getString(R.string.er_first_sync_offline_title)
                val message = Platform.getInstance().getString(R.string.er_first_sync_offline)
                BaseUiUtils.getInstance().show(DialogArgs<Any>(title, message))
                return
            }
            SyncManager.getInstance().manualSync(user.id, finalSyncTasks.syncTaskSet, finalSyncTasks.foreground)

            // A foreground sync returns here without calling postConfigSync. Only a background
            // sync, or no sync at all, reaches the call below.
            if (runInForeground) {
                return
            }
        }

        // Proceed if at first check that no further sync required
        postConfigSync(userId, null)
    }

    /**
     * Initiates the remaining actions following synchronisation of config data, including location tracking and auto-synchronisation.
     * @param syncSummary summary of sync changes if running in the foreground
     */
    open fun postConfigSync(userId: Long, syncSummary: SyncSummary?) {
        // Confirm login
        State.getInstance().setLoggedIn(userId)
        // Attachment cleanup errors are only logged, so they never block a login already confirmed
        // above. Order matters: rename, then drop entries, then delete expired files.
        try {
            // Rename all orphaned attachment files
            AttachmentDataUtils.renameOrphanedAttachmentFilesForPendingDeletion()
            AttachmentDataUtils.removeOrphanedAttachmentEntriesFromDatabase()
            AttachmentDataUtils.deleteExpiredOrphanedAttachmentFiles()
        } catch (e: Exception) {
            LogUtils.e("Exception encountered when cleaning up Orphaned Attachments", e)
        }
        // Ensure the location tracking service is running
        BaseLocationTrackingService.triggerService(userId)

        // Start auto-synchronisation
        SyncManager.getInstance().startAutoSync()

        // Repeated after the sync as well as in initializeDBHelpers; it still changes nothing once
        // the preference exists.
        initUnitOfMeasurementSetting()

        // Configures whether the datum transformation fix is skipped
        TransformationUtils.setIsFixOptOut_UM3585(
            ConfigData.getGlobalParameter(null, "DATUM_TRANSFORMATION_FIX_OPT_OUT_UM-3585")
        )
    }

    /**
     * Gets the sync task set associated with the user to log in.
     * @param user the user that logged-in successfully
     * @param userId the user id of that user
     * @param forceTask task set to use when no sync is pending
     * @return task set
     */
    private fun getSyncTaskSet(user: UserData, userId: Long, forceTask: SyncService.SyncTaskSet? = null ): PendingSyncTasks {
        val lastSync = ConfigData.queryLastConfigSync(userId)

        val syncDate = lastSync?.timestamp
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Last config sync for user $user at $syncDate")
        }

        val currentDate = System.currentTimeMillis()
        val doTask: PendingSyncTasks

        // A missing sync date or one later than the device clock counts as never synced, so a
        // clock set back past the last sync forces a full foreground sync.
        if (syncDate == null || syncDate.time > currentDate) {

            // initial login, full sync
            LogUtils.i("Launching config data sync for first login of user $user ...")
            // Defaults to a foreground sync.
            doTask = PendingSyncTasks(SyncService.SyncTaskSet.FULL)

        } else {
            var tempDoTask: PendingSyncTasks? = null

            val uncachedAssetMapLayers = State.getInstance().getUncachedAssetMapLayers(false, userId)
            val arcgisSyncRequired = !uncachedAssetMapLayers.isEmpty()

            val lastWorkSync = WorkData.queryLastSyncDate(userId)
            // A missing or future work sync date forces a work sync, same rule as the config sync
            // date.
            val workSyncRequired = lastWorkSync == null || lastWorkSync.time > currentDate

            // The Cityworks status is reset on every call, including calls that only check for
            // pending syncs.
            CityworksUserSync.cityworksStatus = CityworksOperationalState()

            // need to launch Arcgis sync or work data sync
            if (arcgisSyncRequired) {
                // there are assets to be synchronised
                if (workSyncRequired) {
                    // work data also required
                    LogUtils.i("Launching ArcGIS offline sync AND work data sync for user $user ...")
                    tempDoTask = PendingSyncTasks(SyncService.SyncTaskSet.ARCGIS_AND_WORK)
                } else {
                    LogUtils.i("Launching ArcGIS offline sync for user $user ...")
                    tempDoTask = PendingSyncTasks(SyncService.SyncTaskSet.ARCGIS)
                }
            } else if (workSyncRequired) {

                // the asset sync is not required
                // no work data has ever been synchronised
                // launch work data sync in the foreground
                LogUtils.i("Launching work data sync for user $user ...")
                tempDoTask = PendingSyncTasks(SyncService.SyncTaskSet.WORK)
            }

            if (CityworksUserSync.cityworksClassification != null) {
                if (BaseNetworkUtils.getInstance().isNetworkOk) {
                    if (tempDoTask != null) {
                        // Any Cityworks tasks already in the set are removed before the CITYWORKS
                        // tasks are appended, so the combined set holds them once. This edits the
                        // list returned by getTasks() in place.
                        tempDoTask.syncTaskSet?.getTasks()?.removeAll { it.name.contains("CITYWORKS") }
                        tempDoTask.syncTaskSet?.getTasks()?.addAll(SyncService.SyncTaskSet.CITYWORKS.getTasks())
                    } else {
                        tempDoTask = PendingSyncTasks(SyncService.SyncTaskSet.CITYWORKS)
                    }
                } else {
                    // Offline, no Cityworks sync can run, so the status is marked as licensed with
                    // the application present and progress is closed.
                    CityworksUserSync.cityworksStatus.isCityworksLicenced = true
                    CityworksUserSync.cityworksStatus.hasCityworksApplication = true
                    BaseUiUtils.getInstance().dismissProgress()
                    hideProgress()
                }
            }


            // A real pending sync wins over forceTask; forceTask runs in the background only when
            // nothing else is pending.
            if (tempDoTask != null) {
                // pending sync task required
                doTask = tempDoTask
            } else if (forceTask != null) {
                // create a default sync task set which is launched in the background
                doTask = PendingSyncTasks(forceTask, false)
            } else {
                // A null task set with background mode means nothing is pending; callers test
                // syncTaskSet for null.
                doTask = PendingSyncTasks(null, false)
            }
        }

        // return the corresponding pending sync task set
        return doTask
    }

    /**
     * Loads data on a successful login.
     */
    @Subscribe(sticky = true)
    fun onUserTaskEvent(userTask: UserTask) {

        var title: String? = null
        var message: String? = null

        // remove all pending sticky events of this type
        EventBus.getDefault().removeStickyEvent(userTask)

        val result = userTask.result
        val progress = userTask.progress

        if (result != null) {
            // login task completed

            // hide the progress view (may not have shown if a login result occurred very quickly)
            hideProgress()

            val payload = result.payload

            // check login was successful
            if (result.isError || payload.isNullOrBlank()) {

                if (payload.isNullOrBlank()) {

                    // A blank payload with an error status leaves title and message null, so only
                    // the status decides the text.
                    if (!result.isError) {
                        title = Platform.getInstance().getString(R.string.er_unauthorised_title)
                        message = Platform.getInstance().getString(R.string.er_unauthorised_invalid)
                    }
                } else {
                    // check for custom message within the payload
                    val uiMessage = result.parseUiMessageFromPayload()
                    if (uiMessage != null) {
                        title = uiMessage.title
                        message = uiMessage.message
                    }
                }

                // FORBIDDEN is answered with the EULA rather than an error, and it skips the SSO
                // logout and the login-failure cleanup.
                if (result.status === WebServiceException.ErrorStatus.FORBIDDEN) {
                    showEula()
                } else {
                    // Required if login fails in certain scenarios
                    ssoLogout()

                    // Ensure prior calls to retrieve org does not enable user to cache passwords
                    DeviceGlobalData.cleanUpOnLoginFailed()

                    val errorLabel: String
                    val orgData = DeviceGlobalData.getOrganisation()
                    // For SSO organisations an UNKNOWN status is shown as an unknown-user message
                    // instead of the generic status text.
                    if (orgData != null && orgData.isSso() && result.status === WebServiceException.ErrorStatus.UNKNOWN) {
                        errorLabel = Platform.getInstance().getString(R.string.er_unauthorised_unknown_user)
                    } else {
                        val titleAndMessage = DialogArgs.getTitleAndMessage(title, message, result.status, false)
                        errorLabel = titleAndMessage.a + "\n" + titleAndMessage.b
                    }
                    showErrorMessage(errorLabel)
                }

                return
            }

            if (payload.isNullOrBlank()) {
                LogUtils.e("Unexpected empty payload from successful login task")
                val titleAndMessage = DialogArgs.getTitleAndMessage(null, null, WebServiceException.ErrorStatus.UNKNOWN, false)
                val errorLabel = titleAndMessage.a + "\n" + titleAndMessage.b

                DeviceGlobalData.cleanUpOnLoginFailed()
                showErrorMessage(errorLabel)
                return
            }

            // user successfully retrieved
            val user = ConfigData.nameUsers[payload]

            // user unexpectedly not found in local database
            if (user == null) {
                LogUtils.e("Can't find database user '" + payload + "' from successful login task")
                val titleAndMessage = DialogArgs.getTitleAndMessage(null, null, WebServiceException.ErrorStatus.UNKNOWN, false)
                val errorLabel = titleAndMessage.a + "\n" + titleAndMessage.b

                // Ensure prior calls to retrieve org does not enable user to cache passwords
                DeviceGlobalData.cleanUpOnLoginFailed()
                showErrorMessage(errorLabel)
                return
            }

            if (LogUtils.isLoggable(Log.DEBUG)) {
                LogUtils.d("Successfully retrieved details for user $user")
            }
            // check the password expiry date
            val expiry = user.passwordExpiry
            // Same expiry rule as the local login: expiry at or before now rejects a remotely
            // verified user.
            if (expiry != null && expiry.time <= System.currentTimeMillis()) {
                LogUtils.w("Password expired at $expiry for user $user")
                title = Platform.getInstance().getString(R.string.er_unauthorised_password_expired_title)
                message = Platform.getInstance().getString(R.string.er_unauthorised_password_expired)
                val error = title + "\n" + message
                showErrorMessage(error)
                return
            }

            LogUtils.i("User $user logged in remotely")

            postLogin(user)
        } else if (progress != null) {

            // login is still in progress
            val progressMsg = progress.message
            showProgress(progressMsg)
        }
    }

    /**
     * Method to get applicable default module for current user.
     *
     * @param userId User database ID to check modules for association with default configuration.
     * @return Default module to launch for user.
     */
    protected fun getDefaultModule(userId: Long): Module? {
        // get the default module for this user from the classification assign to the user
        // 1. make sure user only has one enabled module (with associate classifications)
        // 2. make sure associated classification is the default for the module
        var moduleToGoto: Module? = null
        val userModules = ConfigData.userModules.get(userId)
        for ((_, value) in userModules) {
            val module = value
            // A module qualifies only when it is enabled and has a default classification. The
            // first showable qualifying module is kept. Any further qualifying module, or a first
            // one that cannot be shown, resets the result to null and stops the loop. Two
            // qualifying modules therefore give null, not the first.
            if (module.isEnabled && DomainItemClassification.getDefaultForApp(module.id) != null) {

                // default configuration associated with module
                if (moduleToGoto == null && AppChooserManager.shouldShowModule(module)) {
                    // this is the first enabled module which can be shown
                    moduleToGoto = module
                } else {
                    // this is another enabled module
                    moduleToGoto = null
                    break
                }
            }
        }
        return moduleToGoto
    }

    /**
     * Class containing the sync task set to be executed with an indication of whether the task
     * should be executed in the foreground.
     */
    class PendingSyncTasks(
            val syncTaskSet: SyncService.SyncTaskSet?,
            val foreground: Boolean = true)

    /**
     * Generic UI event to hide progress shown to the user during the login process.
     */
    class HideProgressEvent()

    /**
     * Generic UI event to show EULA.
     */
    class ShowEulaEvent()

    /**
     * Generic UI event to show login error.
     */
    class LoginErrorEvent(val message: String?)
        // make null to hide error from previous attempt

    /**
     * Method to set the metric or imperial unit of measurement setting for all the app
     */
    private fun initUnitOfMeasurementSetting() {
        //This is global parameter that is not user specific at the moment
        var gpod = ConfigData.getGlobalParameter(-1L,"UNIT_OF_MEASUREMENT")

        // This will set initial unit of measurement value in moe only when configuration value exists, else leaving it be
        if (!PrefUtils.getInstance().containsPref(State.Prefs.pk_units_metric.name) && gpod != null && gpod.getVal() != null) {
            // Only an exact, case-sensitive "metric" selects metric; any other value stores
            // imperial. Not applied when the user already has the preference.
            val useMetrics = "metric" == gpod.getVal()
            PrefUtils.getInstance().setBooleanPref(State.Prefs.pk_units_metric.name, useMetrics)
        }
    }

    abstract fun initializeGainsightPX()

    abstract fun onArcGISOnlineLoginClick(organisationSsoConfig: OrganisationSsoConfig)

    abstract fun onArcGISEnterpriseLoginClick(organisationSsoConfig: OrganisationSsoConfig)

    abstract fun handleSsoLoginLayoutVisibility()
}
