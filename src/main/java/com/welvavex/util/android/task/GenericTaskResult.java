/*
 * Wraps a typed serializable payload in a task result, keeping that payload in its own field
 * rather than in the superclass.
 */
package com.welvavex.util.android.task;

import com.welvavex.util.android.ws.WebServiceException;

import java.io.Serializable;
import java.util.Date;

public class GenericTaskResult<T extends Serializable> extends SimpleTaskResult {
	private static final long serialVersionUID = -4157233621079363941L;
	
	private T result;
	
	
	public GenericTaskResult(Date timestamp, WebServiceException.ErrorStatus status, T result, Integer errorMessageTitle, Integer errorMessage) {
		// The superclass payload is passed as null, so the typed value is held only in result.
		super(timestamp, status, null, errorMessageTitle, errorMessage);
		this.result = result;
	}
	
	public GenericTaskResult(T result) {
		// Shortcut for a SUCCESS result stamped with the current time and no error title or
		// message.
		this(new Date(), WebServiceException.ErrorStatus.SUCCESS, result, null, null);
	}
	
	public T getResult() {
		return result;
	}
}
