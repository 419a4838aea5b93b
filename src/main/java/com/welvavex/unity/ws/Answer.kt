package com.welvavex.unity.ws

import com.welvavex.util.android.ws.WebServiceException

/**
 * An Answer object to be used along with Rx. Has several different constructors
 *    - success path has the actual data that is returned
 *    - failure path agreed constant error code which can be interpreted by the code that processes it later
 *    - failure path with an exception to be processed in case of need
 *
 * Also, a failure status could be provided with an error code and a value
 */
class Answer<T> {
	enum class Status {
		SUCCESS,
		FAILURE
	}

	var status: Answer.Status
	var value: T? = null
	var errorCode: Int = 0
	var message: String
	var exception: WebServiceException? = null

	/**
	 * Message defaults to empty, so a failure can carry only an error code.
	 */
	constructor(errorCode: Int, message: String = "") {
		this.message = ""
		status = Answer.Status.FAILURE
		this.errorCode = errorCode
		this.message = message
	}

	constructor(value: T?) {
		message = ""
		status = Answer.Status.SUCCESS
		this.value = value
	}

	/**
	 * Failure that still carries a value; the message stays empty.
	 */
	constructor(errorCode: Int, value: T) {
		message = ""
		status = Answer.Status.FAILURE
		this.value = value
		this.errorCode = errorCode
		this.message = message
	}

	/**
	 * Keeps the exception for later handling; value is null and the message stays empty.
	 */
	constructor(errorCode: Int, exception: WebServiceException) {
		message = ""
		status = Answer.Status.FAILURE
		value = null
		this.errorCode = errorCode
		this.exception = exception
	}

	/**
	 * The status has only two values, so exactly one of isSuccess and isFailure is true.
	 */
	val isSuccess: Boolean
		get() = status == Answer.Status.SUCCESS

	val isFailure: Boolean
		get() = status == Answer.Status.FAILURE

}
