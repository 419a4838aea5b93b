/*
 * Wraps an OkHttpClient in two families of suspending helpers for calls to a web service. The
 * Answer-returning get, post, put and delete build requests from baseUrl, token and an endpoint.
 * They run the call blocking on Dispatchers.IO, decode success bodies with the shared gson, and
 * turn non-2xx statuses into an Answer that carries the status code. The execute*Request helpers
 * build a Request from a full URL and pass it to getResponse, which enqueues the call and suspends
 * until it ends. It returns an HttpResponseModel for 200 or 201 and throws WebServiceException for
 * other statuses. Both families check BaseNetworkUtils first and show a no-network dialog instead
 * of sending anything.
 */
package com.welvavex.unity.ws.telog.general

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.welvavex.common.Platform
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.telog.HttpResponseModel
import com.welvavex.util.android.ui.UiMessage
import com.welvavex.util.android.ws.WebServiceException
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Every field is a var and is read at each call, so baseUrl, token, client or gson can be changed
 * between calls. Only the Answer helpers use baseUrl and token; the execute* helpers take a full
 * URL. The default gson reads and writes dates with the pattern yyyy-MM-dd'T'HH:mm:ssZ.
 */
open class TelogAPIService(
    var baseUrl: String = "",
    var token: String = "",
    var client: OkHttpClient = OkHttpClient(),
    var gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()
) {

    /**
     * Results map to Answer(value) on success, Answer(code) on a non-2xx status or an empty body
     * (a String gets the body text, even empty), and Answer(1, text) when no network is available.
     * responseType is not read; T comes from the reified parameter.
     */
    protected suspend inline fun <reified T : Any> get(url: String,
                                                       responseType: KClass<T> = T::class,
                                                       includes: Boolean = false
    ): Answer<T> = withContext(Dispatchers.IO) {
        if(BaseNetworkUtils.getInstance().isNetworkOk) {
            val request = RequestBuilders.makeGetRequest(baseUrl = baseUrl, token = token, endpoint = url, includes = includes)

            val call = client.newCall(request)

            // execute() blocks the thread until the reply arrives, which is why the whole body
            // runs inside withContext(Dispatchers.IO). An IOException or timeout from it is not
            // caught here and reaches the caller.
            val response: Response = call.execute()

            if(response.isSuccessful) {
                val responseBody = response.body()?.string() ?: ""
                // Because T is reified, this anonymous TypeToken captures the full type argument.
                // A T such as List<Item> is therefore decoded into Item objects rather than
                // generic maps.
                val type = object : TypeToken<T?>() {}.type
                // A String is the body text itself, as the String post gives it: the server's JSON
                // objects and arrays are no JSON string. Gson returns null for an empty body, such as
                // a 204, which is answered with the status code.
                val d: T? = if (T::class == String::class) responseBody as T else gson.fromJson<T>(responseBody, type)
                if (d != null) Answer(d) else Answer(response.code())
            } else {
                // Closing without reading releases the connection and drops the error body, so
                // only the status code reaches the caller.
                response.close()
                Answer(response.code())
            }
        } else {
            // Any progress indicator is dismissed before the Telog no-network dialog is shown. The
            // returned status 1 can never be a real HTTP status, so callers can tell it from a
            // server reply.
            BaseUiUtils.getInstance().dismissProgress()
            BaseUiUtils.getInstance().show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnectionTelogServices)
            Answer(1, "NO NETWORK CONNECTIVITY")
        }
    }

    /**
     * This overload is chosen only when responseType is passed, since that parameter has no
     * default. A two-argument post(url, body) resolves to the String-returning overload below.
     */
    protected suspend inline fun <reified T : Any> post(
        url: String,
        body: Any,
        responseType: KClass<T>
    ): Answer<T> = withContext(Dispatchers.IO) {
        if(BaseNetworkUtils.getInstance().isNetworkOk) {
            // A String body is taken as ready-made request text and sent unchanged; any other
            // object is serialised with gson.
            val content = when (body) {
                is String -> body
                else -> gson.toJson(body)
            }
            val request = RequestBuilders.makePostRequest(baseUrl = baseUrl, token = token, endpoint = url, content = content)
            val call = client.newCall(request)
            val response = call.execute()

            val responseBody: String

            when (response.isSuccessful) {
                true -> {
                    responseBody = response.body()?.string() ?: ""
                    val type = object : TypeToken<T?>() {}.type
                    // Gson returns null for an empty body, which is answered with the status code.
                    val d: T? = gson.fromJson<T>(responseBody, type)
                    if (d != null) Answer(d) else Answer(response.code())
                }
                else -> {
                    response.close()
                    Answer(response.code())
                }
            }
        } else {
            BaseUiUtils.getInstance().dismissProgress()
            BaseUiUtils.getInstance().show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnectionTelogServices)
            Answer(1, "NO NETWORK CONNECTIVITY")
        }
    }

    /**
     * Unlike the typed post, the body always goes through gson.toJson. A String body "abc" is
     * therefore sent as the JSON string "\"abc\"", while put(url, "abc") without a responseType
     * resolves to the String overload, which sends the text unchanged.
     */
    protected suspend inline fun <reified T : Any> put(
        url: String,
        body: Any,
        responseType: KClass<T>
    ): Answer<T> = withContext(Dispatchers.IO) {
        if(BaseNetworkUtils.getInstance().isNetworkOk) {
            val content = gson.toJson(body)
            val request = RequestBuilders.makePutRequest(
                baseUrl = baseUrl,
                token = token,
                endpoint = url,
                content = content
            )
            val call = client.newCall(request)
            val response = call.execute()

            val responseBody: String

            when (response.isSuccessful) {
                true -> {
                    responseBody = response.body()?.string() ?: ""
                    val type = object : TypeToken<T?>() {}.type
                    // Gson returns null for an empty body, which is answered with the status code.
                    val d: T? = gson.fromJson<T>(responseBody, type)
                    if (d != null) Answer(d) else Answer(response.code())
                }
                else -> {
                    response.close()
                    Answer(response.code())
                }
            }
        } else {
            BaseUiUtils.getInstance().dismissProgress()
            BaseUiUtils.getInstance().show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnectionTelogServices)
            Answer(1, "NO NETWORK CONNECTIVITY")
        }
    }

    /**
     * The body text is returned without decoding. A successful empty reply gives Answer(""),
     * whereas the typed post answers the same reply with the status code.
     */
    protected suspend fun post(
        url: String,
        body: Any
    ): Answer<String> = withContext(Dispatchers.IO) {
        if(BaseNetworkUtils.getInstance().isNetworkOk) {
            val content = when (body) {
                is String -> body
                else -> gson.toJson(body)
            }
            val request = RequestBuilders.makePostRequest(
                baseUrl = baseUrl,
                token = token,
                endpoint = url,
                content = content
            )

            val call = client.newCall(request)
            val response = call.execute()

            val responseBody: String

            when (response.isSuccessful) {
                true -> {
                    responseBody = response.body()?.string() ?: ""
                    Answer(responseBody)
                }
                else -> {
                    response.close()
                    Answer(response.code())
                }
            }
        } else {
            BaseUiUtils.getInstance().dismissProgress()
            BaseUiUtils.getInstance().show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnectionTelogServices)
            Answer(1, "NO NETWORK CONNECTIVITY")
        }
    }

    /**
     * The body string is sent unchanged. responseBodyAsValue decides what a failed call carries:
     * with true, a 409 reply whose body is an error text gives Answer(409, text); with false, just
     * Answer(409).
     */
    protected suspend fun put(
        url: String,
        body: String,
        responseBodyAsValue: Boolean = false
    ): Answer<String> = withContext(Dispatchers.IO) {
        if(BaseNetworkUtils.getInstance().isNetworkOk) {
            val request = RequestBuilders.makePutRequest(
                baseUrl = baseUrl,
                token = token,
                endpoint = url,
                content = body
            )
            val call = client.newCall(request)
            val response = call.execute()

            // The body is read before the status is checked, so an error reply's text is still
            // there for responseBodyAsValue. Reading it with string() also closes it, which is why
            // this method has no separate close() on failure.
            var responseBody: String = response.body()?.string() ?: ""

            when (response.isSuccessful) {
                true -> Answer(responseBody)
                else -> when (responseBodyAsValue) {
                    true -> Answer(response.code(), responseBody)
                    else -> Answer(response.code())
                }
            }
        } else {
            BaseUiUtils.getInstance().dismissProgress()
            BaseUiUtils.getInstance().show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnectionTelogServices)
            Answer(1, "NO NETWORK CONNECTIVITY")
        }
    }

    /**
     * No body is sent. A success returns the reply text as it is, empty when the server sends
     * none, and a failure gives an Answer with the status code.
     */
    protected suspend fun delete(url: String): Answer<String> = withContext(Dispatchers.IO) {
        if(BaseNetworkUtils.getInstance().isNetworkOk) {
            val request =
                RequestBuilders.makeDeleteRequest(baseUrl = baseUrl, token = token, endpoint = url)

            val call = client.newCall(request)
            val response = call.execute()

            val responseBody: String

            when (response.isSuccessful) {
                true -> {
                    responseBody = response.body()?.string() ?: ""
                    Answer(responseBody)
                }
                else -> {
                    response.close()
                    Answer(response.code())
                }
            }
        } else {
            BaseUiUtils.getInstance().dismissProgress()
            BaseUiUtils.getInstance().show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnectionTelogServices)
            Answer(1, "NO NETWORK CONNECTIVITY")
        }
    }

    /**
     * The URL is used whole, without baseUrl, and this code adds no token or other headers. A
     * non-null body goes out as application/json, and the result or exception comes from
     * getResponse.
     */
    protected suspend fun executePostRequest(
        url: String,
        body: String?,
        runSilently: Boolean = false
    ): HttpResponseModel {
        return withContext(Dispatchers.IO) {
            val builder = Request.Builder()
            builder.url(url)
            val requestBody = if (body != null) RequestBody.create(
                MediaType.parse("application/json"),
                body
            ) else null
            builder.method("POST", requestBody)
            val request = builder.build()
            LogUtils.i("Executing POST request with url " + url)
            getResponse(request, runSilently)
        }
    }

    /**
     * Works like executePostRequest with method PUT: the full URL, a JSON body when one is given,
     * and the outcome from getResponse.
     */
    protected suspend fun executePutRequest(url: String, body: String?, runSilently: Boolean = false): HttpResponseModel {
        return withContext(Dispatchers.IO) {
            val builder = Request.Builder()
            builder.url(url)
            val requestBody = if (body != null) RequestBody.create(
                MediaType.parse("application/json"),
                body
            ) else null
            builder.method("PUT", requestBody)
            val request = builder.build()
            LogUtils.i("Executing PUT request with url " + url)
            getResponse(request, runSilently)
        }
    }

    /**
     * Request building and logging run on Dispatchers.IO. getResponse then enqueues the call
     * itself, so the network work does not hold this thread.
     */
    protected suspend fun executeGetRequest(url: String, runSilently: Boolean = false): HttpResponseModel {
        return withContext(Dispatchers.IO) {
            val builder = Request.Builder()
            builder.url(url)
            builder.method("GET", null)
            val request = builder.build()
            LogUtils.i("Executing GET request with url " + url)
            getResponse(request, runSilently)
        }
    }

    /**
     * This is the same GET as executeGetRequest without the withContext switch. Building and
     * logging run in the caller's context, while getResponse still enqueues the call and reads the
     * body on Dispatchers.IO.
     */
    protected suspend fun executeGetRequestWithNoContextChange(url: String, runSilently: Boolean = false): HttpResponseModel {
        val builder = Request.Builder()
        builder.url(url)
        builder.method("GET", null)
        val request = builder.build()
        LogUtils.i("Executing GET request with url " + url)
        return getResponse(request, runSilently)
    }

    /**
     * Request.Builder.headers replaces the whole header set with the given Headers, so these are
     * the only headers this code puts on the request.
     */
    internal suspend fun executeGetRequest(url: String, headers: Headers, runSilently: Boolean = false): HttpResponseModel {
        return withContext(Dispatchers.IO) {
            val builder = Request.Builder()
            builder.url(url)
            builder.method("GET", null)
            builder.headers(headers)
            val request = builder.build()
            LogUtils.i("Executing GET request with url " + url)
            getResponse(request, runSilently)
        }
    }

    /**
     * No body is sent; the model or any WebServiceException comes from getResponse.
     */
    protected suspend fun executeDeleteRequest(url: String, runSilently: Boolean = false): HttpResponseModel {
        return withContext(Dispatchers.IO) {
            val builder = Request.Builder()
            builder.url(url)
            builder.method("DELETE", null)
            val request = builder.build()
            LogUtils.i("Executing DELETE request with url " + url)
            getResponse(request, runSilently)
        }
    }

    /**
     * With no network, an empty model is returned and nothing is thrown; runSilently only decides
     * whether the dialog is shown, not whether status errors throw. Otherwise the call is enqueued
     * and the coroutine suspends until a callback fires. A 200 or 201 fills the model, and any
     * other status throws WebServiceException. An exception raised before response is set is only
     * logged, leaving response null, so the caller gets a FAILURE WebServiceException with code 0
     * and the bad-response message.
     */
    @Throws(WebServiceException::class)
    protected suspend fun getResponse(request: Request, runSilently: Boolean = false): HttpResponseModel {
        val httpResponseModel = HttpResponseModel()
        var response: Response? = null
        var responseString: String? = null
        LogUtils.i("APIServiceV2.getResponse()")
        if (!BaseNetworkUtils.getInstance().isNetworkOk) {
            if (!runSilently) {
                LogUtils.i("APIServiceV2.getResponse() - warningDialogForNoNetworkConnection")
                BaseUiUtils.getInstance().dismissProgress()
                BaseUiUtils.getInstance().show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnection)
            }
        } else {
            try {
                try {
                    val call: Call = client.newCall(request)
                    LogUtils.i("APIServiceV2.getResponse() - pre suspendCoroutine()")
                    // Suspends until the enqueued call reports a response or a failure
                    val answer = suspendCoroutine<Answer<Response?>> { continuation ->
                        call.enqueue(object : Callback {
                            override fun onResponse(call: Call?, response: Response?) {
                                continuation.resume(Answer(response))
                            }

                            override fun onFailure(call: Call?, e: IOException?) {
                                // The IOException itself is dropped; only the FAILURE status
                                // reaches the code after the suspension.
                                continuation.resume(Answer(1, "FAILURE"))
                            }
                        })
                    }
                    LogUtils.i("APIServiceV2.getResponse() - post suspendCoroutine()")
                    if (answer.status == Answer.Status.SUCCESS) {
                        response = answer.value
                        // string() reads the whole stream and blocks, so it runs on
                        // Dispatchers.IO. The text is kept in responseString because the finally
                        // block closes the body straight afterwards.
                        responseString = withContext(Dispatchers.IO) { response?.body()?.string() }
                    } else if (answer.status == Answer.Status.FAILURE) {
                        LogUtils.i("APIServiceV2.getResponse() - FAILURE")
                        val title = Platform.getInstance().getString(R.string.er_bad_response_title)
                        val message = Platform.getInstance().getString(R.string.er_bad_response_general)
                        throw WebServiceException(WebServiceException.ErrorStatus.UNKNOWN, 0,
                            UiMessage(title, message), message, null)
                    }
                } catch (e: Exception) {

                    // A SocketTimeoutException maps to TIMEOUT, and every other exception maps to
                    // UNKNOWN with the bad-response texts.
                    when (e) {
                        is SocketTimeoutException -> {
                            LogUtils.i("APIServiceV2.getResponse() - SocketTimeoutException " + e.message)
                            val title = Platform.getInstance().getString(R.string.er_network_title)
                            val message = Platform.getInstance().getString(R.string.er_network_generic)
                            throw WebServiceException(WebServiceException.ErrorStatus.TIMEOUT, 0,
                                UiMessage(title, message), message, null)
                        } else -> {
                            LogUtils.i("APIServiceV2.getResponse() - exception " + e.message)
                            val title = Platform.getInstance().getString(R.string.er_bad_response_title)
                            val message = Platform.getInstance().getString(R.string.er_bad_response_general)
                            throw WebServiceException(WebServiceException.ErrorStatus.UNKNOWN, 0,
                                UiMessage(title, message), message, null)
                        }
                    }
                } catch (t: Throwable) {
                    // This also catches the WebServiceException thrown in the inner try or its
                    // catch, so none of them leaves getResponse from this point. The outcome is
                    // decided by the status switch below.
                    LogUtils.i("APIServiceV2.getResponse() - Throwable " + t.message)
                }

            } finally {
                LogUtils.i("Closing body response")
                if (response != null) {
                    // Closing the body releases the connection. The Response later stored in the
                    // model has a closed body, so callers must read responseBody for the text.
                    response.body()?.close()
                }
            }
            LogUtils.i("Response code " + response?.code())
            // A null response leaves responseCode null and sends the switch below to its else
            // branch.
            httpResponseModel.responseCode = response?.code()

            when (response?.code()) {
                // Only 200 and 201 count as success; any other 2xx, such as 204, falls to the else
                // branch and throws FAILURE.
                200, 201 -> {
                    httpResponseModel.response = response
                    httpResponseModel.responseBody = responseString
                }
                // 400 and 401 share the unauthorised texts; the real status code travels in the
                // exception, so callers can still tell them apart.
                400, 401 -> {
                    val title = Platform.getInstance().getString(R.string.er_unauthorised_title)
                    val message = Platform.getInstance().getString(R.string.er_unauthorised_invalid)
                    throw WebServiceException(WebServiceException.ErrorStatus.UNAUTHORIZED_UNKNOWN,
                        response?.code() ?: 0, UiMessage(title, message), message, null)
                }
                // 500 and 404 both use the server title but differ in status: FAILURE with the
                // internal-error text, and NOT_FOUND with the generic server text.
                500 -> {
                    val title = Platform.getInstance().getString(R.string.er_server_title)
                    val message = Platform.getInstance().getString(R.string.er_server_internal)
                    throw WebServiceException(WebServiceException.ErrorStatus.FAILURE,
                        response?.code() ?: 0, UiMessage(title, message), message, null)
                }
                404 -> {
                    val title = Platform.getInstance().getString(R.string.er_server_title)
                    val message = Platform.getInstance().getString(R.string.er_server_generic)
                    throw WebServiceException(WebServiceException.ErrorStatus.NOT_FOUND,
                        response?.code() ?: 0, UiMessage(title, message), message, null)
                }
                else -> {
                    // This branch covers every other status, such as 403 or 503, and a null
                    // response, where the code in the exception falls back to 0.
                    val title = Platform.getInstance().getString(R.string.er_bad_response_title)
                    val message = Platform.getInstance().getString(R.string.er_bad_response_general)
                    throw WebServiceException(WebServiceException.ErrorStatus.FAILURE,
                        response?.code() ?: 0, UiMessage(title, message), message, null)
                }
            }
        }
        // This point is reached only after a 200 or 201 reply or when no network was available; in
        // the second case the model is empty.
        return httpResponseModel
    }
}

/**
 * This is the same pattern as the default gson date format in the constructor; Z writes the zone
 * as an offset without a colon, such as +0200.
 */
private const val TELOG_ATTACHMENT_JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"
