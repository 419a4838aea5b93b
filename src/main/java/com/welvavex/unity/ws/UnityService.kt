/*
 * Wraps four remote calls in Answer results: a token string, a list of form definitions, a list of
 * organisations, and a notification-device reply. Each call goes through the inherited
 * executeGetRequest or executePutRequest helper. Each method catches any exception, logs it
 * through LogUtils and returns a failure Answer built with code 0, so callers inspect the Answer
 * instead of catching. The methods share no state beyond the base URL held by the parent and can
 * be called in any order.
 */
package com.welvavex.unity.ws

import com.welvavex.common.model.global.Organisation
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.json.UnityIncludeResponse
import com.welvavex.unity.json.config.FormDefinitionModel
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UnityService (baseURL: String): UnityAPIService(baseURL) {

        /**
         * The token is returned only when the request succeeds, the body's status equals "success"
         * and the token is non-null. Every other path, including a success with a null token,
         * falls through to the code-0 failure.
         */
        suspend fun getAccessTokenForUnityToken(): Answer<String> {
            val endPoint: String = "oauth2/token"
            try {
                val answer: Answer<OAuthTokenResponse> = executeGetRequest(
                    endPoint = endPoint,
                    deserializer = OAuthTokenResponse.serializer()
                )
                if (answer.isSuccess) {
                    if (answer.value?.status == "success") {
                        answer.value?.token?.also {
                            LogUtils.i("Successfully exchanged Unity token for Esri Access token")
                            return Answer(it)
                        }
                    } else {
                        // Logs only when the Answer still carries an exception; a different status
                        // with no exception is dropped silently.
                        answer.exception?.let {
                            LogUtils.d("Cannot obtain gis token for Unity Token ${it.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("Cannot obtain gis token for Unity Token ${e.message}")
            }
            return Answer(0, "Unable to obtain gis token")
        }

    /**
     * The id is appended directly after endPoint with a trailing slash, so "forms/" and 12 give
     * "forms/12/".
     */
    suspend fun fetchFormDefinition(endPoint: String,
                                    id: Long):
            Answer<List<FormDefinitionModel>> {
        try {
            val response: Answer<UnityIncludeResponse<FormDefinitionModel>> =
                executeGetRequest(endPoint = "${endPoint}${id}/",
                    deserializer = UnityIncludeResponse.serializer(FormDefinitionModel.serializer())
                )
            if (response.isSuccess) {
                val formDefinitionListValue: UnityIncludeResponse<FormDefinitionModel>? = response.value
                // A null body or null data list comes back as a null value inside a successful
                // Answer, not as a failure.
                val formDefinitionList: List<FormDefinitionModel>? = formDefinitionListValue?.data
                return Answer (formDefinitionList)
            } else {
                return Answer (response.errorCode, response.message)
            }
        } catch (e: Exception) {
            LogUtils.e("Unable to retrieve FormDefinition details ${e.message}")
            return Answer(0, "Unable to retrieve FormDefinition details")
        }
    }

    suspend fun getOrganisationDetails(endPoint: String): Answer<List<Organisation>> {
        try {
            val response: Answer<List<Organisation>> =
                executeGetRequest(endPoint = endPoint,
                    deserializer = ListSerializer(Organisation.serializer())
                )
            if (response.isSuccess) {
                return response
            } else {
                // Keeps the server's errorCode and message, while the exception path reports code
                // 0.
                return Answer (response.errorCode, response.message)
            }
        } catch (e: Exception) {
            LogUtils.e("Unable to retrieve organisation details ${e.message}")
            return Answer (0, "Unable to retrieve organisation details")
        }
    }

    /**
     * A non-success reply and an exception both end in the same code-0 Answer, so the server's own
     * error code is not passed on.
     */
    suspend fun putFirebaseToken(installationId:String,
                                 token: String,
                                 platform : String) : Answer<NotificationDevicesResponse>{
        try {
            // Body is built as a JSON object so the values are escaped properly
            val formDefinitionListResponse: Answer<NotificationDevicesResponse> =
                executePutRequest("users/@me/notificationdevices/${installationId}",
                    buildJsonObject {
                        put("token", token)
                        put("platform", platform)
                    }.toString(),
                    NotificationDevicesResponse.serializer()
                )

            if (formDefinitionListResponse.isSuccess) {
                return  Answer(formDefinitionListResponse.value)
            }
        } catch (e: Exception) {
            LogUtils.e("Cannot send Firebase Registration Token to Unity Server ${e.message}")
        }
        return Answer(0, "Unable to send Firebase Registration Token to Unity Server")

    }
}
