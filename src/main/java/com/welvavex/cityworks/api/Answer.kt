/*
 * Carries the result of one API call: the value constructor marks it SUCCESS with a value, the
 * error constructor marks it FAILURE with an error code and message, which isSuccess and isFailure
 * report.
 */
package com.welvavex.cityworks.api

class Answer<T> {

    var status = Status.SUCCESS
    var value:T? = null
    var errorCode = 0
    var message = ""

    constructor(value:T) {
        this.status = Status.SUCCESS
        this.value = value
    }

    constructor(errorCode:Int, message:String = ""){
        this.status = Status.FAILURE
        this.errorCode = errorCode
        this.message = message
    }

    val isSuccess: Boolean
        get() = status == Status.SUCCESS

    val isFailure: Boolean
        get() = status == Status.FAILURE

    enum class Status {
        SUCCESS,
        FAILURE
    }
}
