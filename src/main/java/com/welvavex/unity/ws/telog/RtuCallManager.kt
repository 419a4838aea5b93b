/*
 * Starts or follows an RTU maintenance call for one site and reports each stage to `callback` and
 * with toasts. `callRtu` first checks the network, then creates the shared companion
 * `TelogService` if needed and does the remaining work in a `GlobalScope` coroutine. Unless
 * `isInProgress` is set, it first calls `putMaintenanceCall` and stops if that fails. It then
 * passes an adapter listener to `getMaintenanceCallStatus`, which forwards each event to
 * `callback` and shows a toast for it.
 */
package com.welvavex.unity.ws.telog

import android.widget.Toast
import com.welvavex.common.Platform
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.ws.Answer
import com.welvavex.util.android.JsonUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Starts an RTU maintenance call for a site and reports its progress to the registered callback.
 */
class RtuCallManager {

    /**
     * Receives events for every call this manager runs. The adapter reads this property each time
     * an event fires, so replacing it mid-call redirects later events, and setting it to null
     * drops them.
     */
    var callback: MaintenanceCallStatusCallback? = null

    /**
     * With `isInProgress` true, no new call is started. Only the status of a call assumed to be
     * running is followed, and the "in progress" toast is not shown.
     */
    fun callRtu(siteId: String, siteName: String, isInProgress: Boolean = false) {
        if (!BaseNetworkUtils.getInstance().isNetworkOk()) {
            LogUtils.i("Network not detected...")
            callback?.onError(
                siteId,
                Platform.getInstance().getString(R.string.er_no_network_connection_title),
                Platform.getInstance().getString(R.string.er_no_network)
            )
            return
        }

        // The service is held in the companion object, so every `RtuCallManager` shares one
        // `TelogService`, created on first use.
        if(telogService == null) {
            telogService = TelogService()
        }
        GlobalScope.launch {
            LogUtils.i("Starting suspend for putMaintenanceCallStatus for site $siteId...")
            var putMaintenanceCallStatus: Answer<*>? = null


            if (!isInProgress) {
                putMaintenanceCallStatus = telogService?.putMaintenanceCall(siteId)
            }

            // Example: with `isInProgress` false and a PUT that returns ERROR, the call ends here.
            // With `isInProgress` true, the PUT result stays null and this branch is skipped.
            if (putMaintenanceCallStatus?.status != Answer.Status.SUCCESS && !isInProgress) {
                LogUtils.i("putMaintenanceCallStatus = ERROR")

                // The error body is parsed as JSON into `MaintenanceCallResponse`. Its message
                // becomes the title, and the first `modelState` status entry becomes the message.
                val errorValue = putMaintenanceCallStatus?.value as String?
                if (errorValue != null && errorValue.isNotEmpty()) {
                    val errorObject =
                        JsonUtils.getSharedObjectMapper().readValue(
                            errorValue,
                            MaintenanceCallResponse::class.java
                        )
                    callback?.onError(siteId, errorObject.message, errorObject.modelState?.status?.firstOrNull())
                }

                return@launch
            }

            if (putMaintenanceCallStatus != null) {
                LogUtils.i("putMaintenanceCallStatus = SUCCESS")
            }


            telogService?.getMaintenanceCallStatus(
                this, siteId,
                object : MaintenanceCallStatusCallback {
                    override fun onCallStarted(siteId: String) {
                        callback?.onCallStarted(siteId)
                        if(!isInProgress) {

                            Platform.getInstance().showToast(Platform.getInstance().getString(R.string.rtu_call_in_progress_message, siteName), Toast.LENGTH_LONG)
                        }
                    }

                    override fun onSuccess(siteId: String) {
                        callback?.onSuccess(siteId)
                        Platform.getInstance().showToast(Platform.getInstance().getString(R.string.rtu_called_complete_message, siteName), Toast.LENGTH_LONG)
                    }

                    override fun onError(siteId: String, title: String?, message: String?) {
                        // Only `siteId` is forwarded, so the outer listener receives null title
                        // and message here.
                        callback?.onError(siteId)
                        Platform.getInstance().showToast(Platform.getInstance().getString(R.string.rtu_call_failed_message, siteName), Toast.LENGTH_LONG)
                    }
                })

        }
    }

    interface MaintenanceCallStatusCallback {
        fun onCallStarted(siteId: String)
        fun onSuccess(siteId: String)
        fun onError(siteId: String, title: String? = null, message: String? = null)
    }

    companion object {

        /**
         * Shared by all instances; `callRtu` assigns it on first use.
         */
        var telogService: TelogService? = null

        /**
         * Must be assigned before it is read, or Kotlin throws
         * `UninitializedPropertyAccessException`.
         */
        @JvmStatic
        lateinit var instance: RtuCallManager

    }

}
