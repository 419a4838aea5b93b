/*
 * Adapts JsonWebServiceTask for the model server. It adds client platform and protocol version
 * headers to each connection, turns HTTP 426 into a version-rejection error, and turns HTTP 500
 * error bodies into a user-facing message. For a 500, checkResponseCode only logs a warning.
 * readResponse then reads the error stream and throws a FAILURE WebServiceException carrying the
 * server's text. readErrorJson looks for that text in three JSON fields in turn, and when the body
 * is not JSON it falls back to cutting text out from behind a marker in the raw body.
 */
package com.welvavex.unity.ws;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvavex.common.Platform;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Credentials;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.ui.UiMessage;
import com.welvavex.util.android.ws.JsonWebServiceTask;
import com.welvavex.util.android.ws.WebServiceException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class JsonModelTask<T extends IJsonObject> extends JsonWebServiceTask<T> {

    /**
     * HttpURLConnection defines no constant for 426.
     */
    private static final int HTTP_UPGRADE_REQUIRED = 426;

    public JsonModelTask(Class<T> clazz, String name, String webappBaseUrl, String urlSuffix, Credentials credentials) {
        super(clazz, name, webappBaseUrl, urlSuffix, credentials);
    }

    @Override
    protected void setupConnection(HttpURLConnection connection) {
        super.setupConnection(connection);
        connection.setRequestProperty("WelvavexConnect-Client-Platform", "Android");
        connection.setRequestProperty("WelvavexConnect-Client-Version", State.getInstance().getClientProtocolVersion());
        connection.setRequestProperty("WelvavexUnity-Client-Platform", "Android");
        connection.setRequestProperty("WelvavexUnity-Client-Version", State.getInstance().getClientProtocolVersion());
    }

    @Override
    protected void checkResponseCode(int httpResponseCode, HttpURLConnection connection) throws WebServiceException
    {
        switch (httpResponseCode) {
            case HTTP_UPGRADE_REQUIRED: {
                // 426 is shown to the user as a client version rejection
                String msg = "HTTP_UPGRADE_REQUIRED 426 response code from server";
                LogUtils.e(msg);
                String title = Platform.getInstance().getString(R.string.er_server_version_mismatch_title);
                String message = Platform.getInstance().getString(R.string.er_client_version_rejected, State.getInstance().getClientProtocolVersion());
                // FAILURE carries the version message for display and has no cause.
                throw new WebServiceException(WebServiceException.ErrorStatus.FAILURE, new UiMessage(title, message), msg, null);
            }
            // A 500 is not passed to the superclass check; it is only logged here, and its body is
            // handled in readResponse.
            case HttpURLConnection.HTTP_INTERNAL_ERROR: { //500
                LogUtils.w("HTTP response code: " + httpResponseCode);
                break;
            }
            default:
                // Every other code follows the superclass rules.
                super.checkResponseCode(httpResponseCode, connection);
        }
    }

    @Override
    protected Object readResponse(HttpURLConnection connection) throws IOException
    {
        int httpResponseCode = connection.getResponseCode();
        if (httpResponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) { //500
            InputStream in = null;
            try {
                in = connection.getErrorStream();
                // readErrorJson may return null or throw an IOException; the finally block closes
                // the error stream either way.
                String remoteMessage = readErrorJson(in);
                UiMessage uiMessage = null;
                String msg;
                if (remoteMessage != null) {
                    // The full text goes to the log, but the text shown to the user is cut to 200
                    // characters plus "...". For example, a 350-character message shows its first
                    // 200.
                    msg = "HTTP 500 internal error from server with message: \n" + remoteMessage;
                    if (remoteMessage.length() > 200) {
                        remoteMessage = remoteMessage.substring(0, 200) + "...";
                    }
                    String title = Platform.getInstance().getString(R.string.er_server_title);
                    String message = Platform.getInstance().getString(R.string.er_server_internal, remoteMessage);
                    uiMessage = new UiMessage(title, message);
                } else {
                    msg = "HTTP 500 internal error from server with no message";
                }
                LogUtils.e(msg);
                // Thrown even when no message was found, in which case the UiMessage is null.
                throw new WebServiceException(WebServiceException.ErrorStatus.FAILURE, uiMessage, msg, null);
            } finally {
                // Errors from close are ignored so they cannot replace the exception being thrown.
                try {
                    if (in!=null) {
                        in.close();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            // Success or some other error code that needs further processing.
            return super.readResponse(connection);
        }
    }

    /**
     * The mark lets the raw body be re-read if JSON parsing fails. Past the 100000-byte read limit
     * the reset may fail, and streamToString then returns null.
     */
    private static String readErrorJson(InputStream in) throws IOException {
        final BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
        bufferedInputStream.mark(100000);
        try {
            final JsonFactory jsonFactory = new JsonFactory();
            final JsonParser jsonParser = jsonFactory.createParser(bufferedInputStream);
            final ObjectMapper objectMapper = JsonUtils.getSharedObjectMapper();
            final JsonNode jsonNode = objectMapper.readTree(jsonParser);
            String remoteMessage = null;
            // The three fields are checked in order, and the first one holding non-empty text
            // wins.
            if (jsonNode != null) {
                /*
                Error bodies are checked in this order:
                  {"errors":{"exception":"..."}}
                  {"exception.stackTrace":"..."}
                  {"response_status":"..."}
                */
                final JsonNode errorsNode = jsonNode.get("errors");
                if (errorsNode != null) {
                    final JsonNode exceptionNode = errorsNode.get("exception");
                    // Only a non-empty text node counts; an object, number or empty string leaves
                    // remoteMessage null so the next field is tried.
                    if ((exceptionNode != null) && exceptionNode.isTextual()) {
                        String exception = exceptionNode.textValue();
                        if (!TextUtils.isEmpty(exception)) {
                            remoteMessage = exception;
                        }
                    }
                }
                // Also try for exception.stackTrace
                if (remoteMessage == null) {
                    final JsonNode stackTraceNode = jsonNode.get("exception.stackTrace");
                    if ((stackTraceNode != null) && stackTraceNode.isTextual()) {
                        String stackTrace = stackTraceNode.textValue();
                        if (!TextUtils.isEmpty(stackTrace)) {
                            remoteMessage = stackTrace;
                        }
                    }
                }
                // Also try for response status
                if (remoteMessage == null) {
                    final JsonNode responseStatusNode = jsonNode.get("response_status");
                    if ((responseStatusNode != null) && responseStatusNode.isTextual()) {
                        String responseStatus = responseStatusNode.textValue();
                        if (!TextUtils.isEmpty(responseStatus)) {
                            remoteMessage = responseStatus;
                        }
                    }
                }
            }
            return remoteMessage;
        } catch (IOException ioe) {
            String debugString = streamToString(bufferedInputStream);
            String pattern = "Error%20encountered%20using%20Welvavex%20Unity&body='";
            // Newlines become a token first because . in the regexes does not match line breaks;
            // the token stays in the returned text. Everything up to and including the marker is
            // then removed, along with everything from the closing quote and bracket onward.
            if (debugString != null && debugString.contains(pattern)) {
                debugString = debugString.replace("\n","--newline--");
                debugString = debugString.replaceAll(".*" + pattern, "").replaceAll("'\">.*", "" );
                // replace common url special characters with a character.
                debugString = debugString
                        .replaceAll("%20"," ")
                        .replaceAll("%28","(")
                        .replaceAll("%29",")")
                        .replaceAll("%3A",":")
                        .replaceAll("%3B",";")
                        .replaceAll("%5B","[")
                        .replaceAll("%5D","]")
                        .replaceAll("%24","\\$")
                        .replaceAll("%09","\t")
                        .replaceAll("%22","\"")
                        .replaceAll("%3D","=")
                        .replaceAll("%0A","\n");
                // This text becomes remoteMessage in readResponse. In the chain above, $ is
                // written as \\$ because a bare $ in a replacement string refers to a regex group.
                return debugString;
            } else {
                // Without the marker, the raw body is logged and the original parse exception is
                // rethrown.
                LogUtils.e("Error parsing response from server, original response: " + debugString);
                throw ioe;
            }
        }
    }

    /**
     * Rewinds to the mark set in readErrorJson, reads to the end and decodes the bytes as UTF-8.
     * Any exception, including a failed reset, gives null.
     */
    private static String streamToString(InputStream is) {
        try {
            ///* Read bytes from the input stream */
            is.reset();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            ///* Pass it to String to decode*/
            return result.toString("UTF-8");
        } catch (Exception ex) {
            ///* If any exception occurs return null */
            return null;
        }
    }
}
