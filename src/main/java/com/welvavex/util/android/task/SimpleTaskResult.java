/*
 * Carries the outcome of a task: a required ErrorStatus, an optional String payload and timestamp,
 * and error text given either as resource ids or as ready strings. Every constructor funnels into
 * the full constructor, which rejects a null status. The Exception constructors build localized
 * generic error text through Platform. The payload can hold an "ERROR|"-prefixed body, which
 * getPayloadBody strips, or a packed UiMessage, which parseUiMessageFromPayload reads back. The
 * notification, refresh, intent and optional flags stay mutable after construction.
 */
package com.welvavex.util.android.task;

import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.unity.R;
import com.welvavex.util.android.ui.UiMessage;
import com.welvavex.util.android.ws.WebServiceException.ErrorStatus;

import java.io.Serializable;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Simple task result that carries a String payload together with a status
 * and optional error details.
 */
public class SimpleTaskResult implements TaskResult<String>, Serializable {
    private static final long serialVersionUID = -6066057502033871350L;
    /**
     * Shared instances built from a status alone, so their timestamp, payload and texts are null.
     */
    public static final SimpleTaskResult SUCCESS = new SimpleTaskResult(ErrorStatus.SUCCESS);
    public static final SimpleTaskResult FAILURE = new SimpleTaskResult(ErrorStatus.FAILURE);
    public static final SimpleTaskResult CANCELLED = new SimpleTaskResult(ErrorStatus.CANCELLED);
    public static final SimpleTaskResult UNAUTHORIZED_TELOG = new SimpleTaskResult(ErrorStatus.UNAUTHORIZED_TELOG);

    /**
     * Prefix and separator that mark an error payload, as in "ERROR|details"; see getPayloadBody.
     */
    public static final String ERROR = "ERROR";
    public static final String ERROR_SEPARATOR = "|";

    private final Date timestamp;
    private final ErrorStatus status;
    private final String payload;
    /**
     * Resource ids for the error title and message; they are independent of the literal title and
     * message fields below.
     */
    private Integer errorTitle;
    private Integer errorMessage;
    /**
     * Literal title and message strings, final once constructed; the Exception constructors fill
     * them with localized generic text.
     */
    private final String title;
    private final String message;
    private boolean notifyUser;
    private boolean refreshRequired;
    private String intentUri;
    private boolean optional;

    /**
     * Constructor that creates a failed task with a generic error.
     */
    public SimpleTaskResult(Exception ex) {
        // ex must be non-null, since its message is read for the generic error body.
        this(null, ex);
    }

    /**
     * Constructor that creates a failed task with a generic, customizable
     * error.
     */
    public SimpleTaskResult(String message, Exception ex) {
        // Without a message, only the exception's message is formatted into the one-parameter
        // resource; otherwise the caller's message and the exception's message fill the
        // two-parameter resource. The status is always FAILURE.
        this(
            ErrorStatus.FAILURE,
            Platform.getInstance().getString(R.string.er_generic_title),
            message == null ? Platform
                                  .getInstance()
                                  .getString(R.string.er_generic_body_one_param, ex.getMessage()) : Platform
                                                                                                          .getInstance()
                                                                                                          .getString(
                                                                                                              R.string.er_generic_body_two_param,
                                                                                                              message,
                                                                                                              ex.getMessage())
        );
    }

    /**
     * Constructor that takes only a status.
     */
    public SimpleTaskResult(ErrorStatus status) {
        // Resolves to the timestamp, status and payload constructor with a null timestamp, unlike
        // the title and message constructor below, which stamps the current time.
        this(null, status, null);
    }

    /**
     * Constructor that takes only a status with a title and a body.
     */
    public SimpleTaskResult(ErrorStatus status, String title, String message) {
        this(new Date(), status, null, null, null, title, message, false, false, false);
    }

    /**
     * Constructor that takes a timestamp and a status.
     */
    public SimpleTaskResult(Date timestamp, ErrorStatus status) {
        this(timestamp, status, null);
    }

    /**
     * Constructor that takes a timestamp, a status and a payload.
     */
    public SimpleTaskResult(Date timestamp, ErrorStatus status, String payload) {
        this(timestamp, status, payload, null, null, null, null, false, false, false);
    }

    /**
     * Constructor that takes a timestamp, a status and a payload with a title and a body.
     */
    public SimpleTaskResult(Date timestamp, ErrorStatus status, String payload, String title, String message) {
        this(timestamp, status, payload, null, null, title, message, false, false, false);
    }

    /**
     * Constructor that takes a timestamp, a status and a payload with error
     * title and message resource ids.
     */
    public SimpleTaskResult(Date timestamp,
                            ErrorStatus status,
                            String payload,
                            Integer errorTitle,
                            Integer errorMessage) {
        this(timestamp, status, payload, errorTitle, errorMessage, null, null, false, false, false);
    }

    /**
     * Constructor that takes all parameters.
     */
    public SimpleTaskResult(Date timestamp,
                            ErrorStatus status,
                            String payload,
                            Integer errorTitle,
                            Integer errorMessage,
                            String title,
                            String message,
                            boolean notifyUser,
                            boolean refreshRequired,
                            boolean showArtifactNotification) {
        // Status is the one required value; isError and getStatus rely on it being set.
        if (status == null) {
            throw new IllegalArgumentException("Status must be provided");
        }
        this.timestamp = timestamp;
        this.status = status;
        this.payload = payload;
        this.errorTitle = errorTitle;
        this.errorMessage = errorMessage;
        this.title = title;
        this.message = message;
        this.notifyUser = notifyUser;
        this.refreshRequired = refreshRequired;
    }

    @Override
    public boolean isError() {
        // Any status other than SUCCESS counts as an error, including CANCELLED.
        return ErrorStatus.SUCCESS != status;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    public ErrorStatus getStatus() {
        return status;
    }

    @Override
    public String getPayload() {
        return payload;
    }

    public Integer getErrorTitle() {
        return errorTitle;
    }

    public Integer getErrorMessage() {
        return errorMessage;
    }

    public UiMessage parseUiMessageFromPayload() {
        // A null or empty payload yields null instead of being handed to
        // UiMessage.unpackFromString.
        if (!TextUtils.isEmpty(payload)) {
            return UiMessage.unpackFromString(payload);
        }

        return null;
    }

    public UiMessage createPayload() {
        // Builds the message from the title and message strings rather than from payload, and
        // leaves this result unchanged.
        return new UiMessage(title, message);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isNotifyUser() {
        return notifyUser;
    }

    /**
     * The setters for notifyUser, intentUri and refreshRequired change the instance in place and
     * return nothing, unlike setOptional.
     */
    public void setNotifyUser(boolean notifyUser) {
        this.notifyUser = notifyUser;
    }

    public String getIntentUri() {
        return intentUri;
    }

    public void setIntentUri(String intentUri) {
        this.intentUri = intentUri;
    }

    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    /** Whether this result is optional. */
    public boolean isOptional() {
        return optional;
    }
    /**
     * Returns this so it can be chained after construction; no constructor sets this flag.
     */
    public SimpleTaskResult setOptional(boolean optional) {
        this.optional = optional;
        return this;
    }

    /**
     * Returns the payload body, stripping out "ERROR|" if present.
     */
    public String getPayloadBody() {
        // For example, "ERROR|disk full" gives "disk full" and "plain" comes back unchanged, while
        // "ERROR" without a separator and a null payload give null. The prefix check uses
        // startsWith, so "ERRORS|x" also yields "x".
        String payloadBody = null;
        if (payload != null) {
            if (payload.startsWith(ERROR)) {
                // Pattern.quote is needed because split takes a regex and a bare "|" would match
                // the empty string. The limit of 2 keeps any later separators inside the body, so
                // "ERROR|a|b" gives "a|b".
                String[] tmp = payload.split(Pattern.quote(ERROR_SEPARATOR), 2);
                if (tmp.length == 2) {
                    payloadBody = tmp[1];
                }
            } else {
                payloadBody = payload;
            }
        }
        return payloadBody;
    }

    public void setErrorTitle(Integer errorTitle) {
        this.errorTitle = errorTitle;
    }

    public void setErrorMessage(Integer errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String toDebugString() {
        return "SimpleTaskResult{" +
            "timestamp=" + timestamp +
            ", status=" + status +
            ", payload='" + payload + '\'' +
            ", errorTitle=" + errorTitle +
            ", errorMessage=" + errorMessage +
            ", title='" + title + '\'' +
            ", message='" + message + '\'' +
            ", notifyUser=" + notifyUser +
            ", refreshRequired=" + refreshRequired +
            ", intentUri='" + intentUri + '\'' +
            '}';
    }
}
