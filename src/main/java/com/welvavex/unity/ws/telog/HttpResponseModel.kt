/*
 * Holds an OkHttp Response alongside its status code and body text, all nullable.
 */
package com.welvavex.unity.ws.telog

import okhttp3.Response

class HttpResponseModel {
    var response: Response? = null
    var responseCode: Int? = null
    var responseBody: String? = null
}
