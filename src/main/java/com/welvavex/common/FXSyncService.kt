/*
 * Fetches a web map's configuration JSON from an ArcGIS portal and returns it as an Answer,
 * turning the runtime's callback future into a suspend call. When a credential is stored, it goes
 * into the credential cache and onto the portal. The global challenge handler is then swapped for
 * one that cancels every challenge, so a bad credential fails the fetch instead of prompting. The
 * done listener puts the old handler back before reading the result and maps failures to Answer
 * error codes.
 */
package com.welvavex.common

import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.io.JsonEmbeddedException
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse
import com.esri.arcgisruntime.security.AuthenticationManager
import com.esri.arcgisruntime.security.Credential
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.ui.utils.KeyringUtils
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.SyncServiceKt
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class FXSyncService : SyncServiceKt() {

    override suspend fun downloadWebMapConfigJson(webMapId:String?, baseUrl:String): Answer<String> {
        // The coroutine stays suspended until the done listener resumes it. Each branch of that
        // listener calls resume once, so success and every caught exception both reach the caller.
        return suspendCoroutine { continuation ->
            val portal = Portal(baseUrl, true)
            val credentialJson = KeyringUtils.retrievePassword("ArcGIS-Credentials")
            // Captured even when no credential is stored; reinstalling it then changes nothing.
            var defChallengeHandler: com.esri.arcgisruntime.security.AuthenticationChallengeHandler? = null
            defChallengeHandler = com.esri.arcgisruntime.security.AuthenticationManager.getAuthenticationChallengeHandler()
            // A stored value of "[]" counts as no credential, so the cache, the portal credential
            // and the handler stay untouched.
            if(credentialJson.isNotEmpty() && credentialJson != "[]") { // have credential
                // The cache restore takes a JSON array while the keyring holds one credential
                // object, so it is wrapped here; Credential.fromJson gets the bare object.
                val credentialCacheJson = "[${credentialJson}]"
                com.esri.arcgisruntime.security.AuthenticationManager.CredentialCache.restoreFromJson(credentialCacheJson);
                portal.credential = Credential.fromJson(credentialJson);
                // set a custom handler to handle authentication challenges
                com.esri.arcgisruntime.security.AuthenticationManager.setAuthenticationChallengeHandler { authenticationChallenge ->
                    val action = com.esri.arcgisruntime.security.AuthenticationChallengeResponse.Action.CANCEL
                    // Cancelling fails the pending request instead of waiting for input; the catch
                    // below looks for the resulting CancellationException.
                    return@setAuthenticationChallengeHandler com.esri.arcgisruntime.security.AuthenticationChallengeResponse(
                        action,
                        null
                    );
                };
            }
            val item = PortalItem(portal, webMapId)
            val future = item.fetchDataAsync();
            future.addDoneListener {

                // restore the default authentication challenge handler
                com.esri.arcgisruntime.security.AuthenticationManager.setAuthenticationChallengeHandler(defChallengeHandler);

                try {
                    val inputStream = future.get()
                    val bytes = inputStream.use { it.readBytes() }
                    // Decoded with the platform default charset, not a fixed encoding.
                    val webmapConfigJson = String(bytes, Charset.defaultCharset())
                    continuation.resume(Answer(webmapConfigJson))
                } catch (e: Exception) {
                    LogUtils.i("Exception when downloading webmap config ${e.message} ----------  ${e}")
                    // The CancellationException may be the direct cause or one level deeper; both
                    // depths are checked.
                    if (e.cause is java.util.concurrent.CancellationException || e.cause?.cause is CancellationException) {
                        // If the cancellation wraps a JsonEmbeddedException, its server code
                        // becomes the Answer code. Any other cancellation or exception gives code
                        // 1 with a generic message.
                        val codeEx = ((e.cause as? CancellationException)
                            ?: (e.cause?.cause as? CancellationException))?.cause
                        if (codeEx is JsonEmbeddedException) {
                            continuation.resume(Answer(codeEx.code, "Authorization issue"))
                        } else {
                            continuation.resume(Answer(1, "Failed to read WebMap Config JSON"))
                        }

                    } else {
                        continuation.resume(Answer(1, "Failed to read WebMap Config JSON"))
                    }
                }
            }
        }
    }
    override fun notifyStatusBar(inProgress: Boolean, syncResult: SimpleTaskResult?) {}

    override fun createWebMapDownloadTask(
        taskName: String,
        userId: Long,
        url: String,
        username: String,
        password: String,
        sharedWebmaps:Boolean
    ): Task<SimpleTaskResult>? {
        return null
    }

    override fun createMapAttachmentPushTask(
        taskName: String,
        formDataMap: Map<MapLayer, List<FormData>>,
        remoteAttachmentFilesToSync: Map<Long, List<AttachmentData>>,
        remoteAttachmentServerIdsToDelete: Map<Long, List<AttachmentData>>
    ): Task<SimpleTaskResult>? {
        return null
    }

    override fun createMapAttachmentPullTask(taskName: String, formDataMap: Map<MapLayer, List<FormData>>): Task<SimpleTaskResult>? {
        return null
    }

    override fun disableIdleTimer(disableTimer: Boolean) {
    }

    override fun createMapAttachmentDownloadAsyncTask(
        taskName: String,
        formInfoMap: Map<MapLayer, List<FormData>>,
        attachmentsMap: Map<Long, List<AttachmentData>>
    ): Task<SimpleTaskResult>? {
        return null
    }

    override fun createArcgisCreateLocalGeodatabaseTask(
        taskName: String,
        mapLayerMap: Map<String, Set<MapLayer>>
    ): Task<SimpleTaskResult>? {
        return null
    }
}
