/*
 * Defines the shared ArcGIS Online authentication contract, with the platform subclass stored in
 * the static instance. Subclasses supply interactive token retrieval, logout and the current
 * access token. The base class adds a suspending exchange of an Esri token for a Token over HTTP,
 * and a re-authentication dialog. Each callback path of the exchange resumes the coroutine once,
 * with either the parsed Token or an error Answer.
 */
package com.welvavex.unity

import com.welvavex.common.Platform
import com.welvavex.common.model.global.Organisation
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.Token
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.SyncServiceKt
import com.welvavex.util.android.JsonUtils

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

/**
 * Utils to handle ArcGIS Online Authentications
 */
abstract class BaseAgoUtils {

    abstract fun getArcGISOnlineTokenInteractively(tag: String, eventData: Any?)
    abstract fun logout()
    abstract fun getArcGISOnlineAccessToken(): String
    open fun createSupportCredential(){}

    var supportAccessToken: String? = null
    var supportRefreshToken: String? = null

    companion object{
        const val DIALOG_TAG_ARCGIS_AUTH_EXCEPTION = "DIALOG_TAG_ARCGIS_AUTH_EXCEPTION"
        /**
         * Reading this before a subclass assigns it throws UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var instance: BaseAgoUtils
    }

    open suspend fun exchangeEsriCredentialsForUnityToken(organisationData: Organisation, gisToken: String = "", idpId: Long) = suspendCoroutine<Answer<Token>> { cont ->
        var urlParams = "?state=tenant=${organisationData.tenant}%26idp=${idpId}&platform=3"
        val request = Request.Builder()
            .get()
            .addHeader("Authorization", "Bearer $gisToken")
            .url(organisationData.url + "/login/oauth-callback" + urlParams)
            .build()

        // A new client is built for every exchange.
        val client = OkHttpClient()

        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                LogUtils.e("Failed to exchanged Esri Access Token for Unity Token")
                cont.resume(Answer(1, "NETWORK ERROR"))
            }

            override fun onResponse(call: Call?, response: Response?) {
                // A body that cannot be read or parsed as Token lands in the catch, and its return
                // keeps the success resume below from running a second time.
                val result = try {
                    val body = response?.body()?.string()
                    JsonUtils.getSharedObjectMapper().readValue(body, Token::class.java)
                } catch (e: Exception) {
                    LogUtils.e("Failed to exchanged Esri Access Token for Unity Token")
                    cont.resume(Answer(1, "INVALID RESPONSE"))
                    return
                }
                cont.resume(Answer(value = result))
            }
        })
    }

    open fun promptUserInputNeeded() {
        promptUserInputNeeded(false)
    }

    open fun promptUserInputNeeded(forceLogout: Boolean) {
        // EventBus throws if an already registered subscriber registers again, so registration
        // happens only once.
        if (EventBus.getDefault().isRegistered(this).not()) {
            EventBus.getDefault().register(this)
        }
        // Sync is cancelled before the dialog is shown.
        SyncServiceKt.instance.cancel()
        BaseUiUtils.getInstance().dismissProgress()
        val title = Platform.getInstance().getString(R.string.azure_auth_exception_dialog_title)
        val message = Platform.getInstance().getString(R.string.azure_auth_exception_dialog_message)
        BaseUiUtils.getInstance().show(DialogArgs<Any>(title, message)
            .setTag(DIALOG_TAG_ARCGIS_AUTH_EXCEPTION)
            .setError(true)
            .setShowOkButton(!forceLogout)
            .setCancelButtonText(Platform.getInstance().getString(R.string.azure_auth_exception_dialog_logout))
            .setOkButtonText(Platform.getInstance().getString(R.string.azure_auth_exception_dialog_auth))
            .setCancelable(true)
        )
    }
}
