/*
 * Carries one authentication outcome, which counts as a success only when errorMessage is null.
 */
package com.welvavex.unity

import com.welvavex.unity.data.Credentials

class AuthenticationEvent(
    val credentials: Credentials?,
    val errorMessage: String?,
    val tag: String,
    val eventData: Any?
) {
    val isSuccess
        get () = errorMessage == null
}
