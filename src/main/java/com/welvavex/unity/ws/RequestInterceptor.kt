/*
 * OkHttp interceptor that adds a Bearer Authorization header. While TokenManager holds an
 * unexpired token, that token is reused. Otherwise requests to open hosts pass through untouched,
 * and for other hosts a new token is fetched from the stored credentials. If no token results, the
 * request goes out without the header.
 */
package com.welvavex.unity.ws

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.data.Token
import com.welvavex.util.android.ws.WebServiceException
import okhttp3.Interceptor
import okhttp3.Response
import org.springframework.web.client.ResourceAccessException
import java.util.Date

class RequestInterceptor : Interceptor {
    // Requests to these hosts go out without an auth token when no valid token is held
    val openUrls = ArrayList<String?>().apply { add(State.getInstance()?.directoryServerUrl) }

    override fun intercept(chain: Interceptor.Chain): Response {

        var token = ""
        val request = chain.request().newBuilder()
        var tokenObject = TokenManager.getInstance().tokenObject
        if(tokenObject == null || tokenObject!!.isExpired(Date())){
            // This is a substring test: the request host only has to appear somewhere inside the
            // stored URL string.
            if(openUrls.any { it?.contains(chain.request().url().host()) ?: false }){
                return chain.proceed(request.build())
            }
            try {
                var credentials = State.getInstance().credentials
                // A token is fetched only with a username plus either a password or a tenant.
                if (credentials?.username != null && (credentials?.password != null || credentials.tenant != null)) {
                    // A null token becomes "", which later suppresses the header.
                    token = TokenManager.getInstance().getToken(credentials) ?: ""
                    LogUtils.i("Refreshed Token expires: ${tokenObject?.expires}")
                } else {
                    LogUtils.i("No valid credential available right now}")
                }
            }catch(e: WebServiceException){
                LogUtils.e("Error while getting the token", e)
            }catch(e: ResourceAccessException){
                LogUtils.e("Error while getting the token", e)
            }
        } else {
            LogUtils.i("Token expires: ${tokenObject!!.expires}")
            token = tokenObject!!.token
        }
        // An empty token means the request is sent unauthenticated.
        if (token.length > 0) {
            request.addHeader("Authorization", "Bearer $token")
        }

        return chain.proceed(request.build())
    }
}
