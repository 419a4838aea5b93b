package com.welvavex.util.android.ws;

import com.welvavex.util.android.ui.UiMessage;

import java.io.IOException;

/**
 * A failed web service call: its status, the HTTP response code when there was one, and
 * optionally a message for the user.
 */
public class WebServiceException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Outcome of a web service call or of a task built on one.
     */
    public enum ErrorStatus {
        SUCCESS,
        FAILURE,
        UNKNOWN,
        CANCELLED,
        /** Retrying will not help. */
        ERROR_PERMANENT,
        /** Retrying later may help. */
        ERROR_TRANSIENT,
        TIMEOUT,
        NOT_FOUND,
        FORBIDDEN,
        UNAUTHORIZED_UNKNOWN,
        UNAUTHORIZED_URL,
        UNAUTHORIZED_TELOG,
        UNAUTHORIZED_PASSWORD_EXPIRED,
        UNAUTHORIZED_LOCKED,
        UNAUTHORIZED_INVALID_CREDENTIALS,
        UNAUTHORIZED_DISABLED,
        SSO_CONFIG_IDP_REMOVED,
        RM_ESSENTIAL_ERROR,
        FILE_ALREADY_OPENED;

        /**
         * True for the UNAUTHORIZED_ statuses.
         */
        public boolean isUnauthorized() {
            return name().startsWith("UNAUTHORIZED_");
        }
    }

    private final ErrorStatus errorStatus;
    private final int responseCode;
    private final UiMessage uiMessage;

    public WebServiceException(ErrorStatus errorStatus, String message) {
        this(errorStatus, 0, null, message, null);
    }

    public WebServiceException(ErrorStatus errorStatus, String message, Throwable cause) {
        this(errorStatus, 0, null, message, cause);
    }

    public WebServiceException(ErrorStatus errorStatus, UiMessage uiMessage, String message, Throwable cause) {
        this(errorStatus, 0, uiMessage, message, cause);
    }

    /**
     * @param responseCode the HTTP response code, or 0 when there was no response
     */
    public WebServiceException(ErrorStatus errorStatus, int responseCode, UiMessage uiMessage, String message,
                               Throwable cause) {
        super(message, cause);
        this.errorStatus = errorStatus;
        this.responseCode = responseCode;
        this.uiMessage = uiMessage;
    }

    public ErrorStatus getErrorStatus() {
        return errorStatus;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return the message for the user, or null when there is none
     */
    public UiMessage getUiMessage() {
        return uiMessage;
    }
}
