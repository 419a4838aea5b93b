package com.welvavex.util.android.concurrent;

import com.welvavex.util.android.ws.WebServiceException;

/**
 * Result of an operation finished in the background.
 */
public interface CallbackResult {
    WebServiceException.ErrorStatus getStatus();
}
