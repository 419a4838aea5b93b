/*
 * A result starts out successful; error() marks a failure with a code, and a blank code becomes
 * UNKNOWN, while applyResult copies only another result's failure.
 */
package com.welvavex.tmmv2

abstract class BaseResult {

    var ok = true
        private set

    var errorCode: String = ""
        private set

    fun applyResult(result: BaseResult) {
        if (!result.ok) {
            error(result.errorCode)
        }
    }

    fun error(errorCode: String) {
        this.ok = false
        this.errorCode = if (errorCode.isBlank()) ErrorCodes.UNKNOWN else errorCode
    }
}
