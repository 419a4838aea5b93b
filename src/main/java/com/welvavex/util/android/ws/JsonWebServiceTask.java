/*
 * Fetches JSON from webappBaseUrl plus urlSuffix and parses it with a streaming Jackson parser
 * into a single T, a list of T, or a map of lists of T. Each public getJson method first writes
 * the resultType field, then runs the inherited sendBinary, whose call to the overridden
 * readResponse dispatches on that field. So the shape parsed is the one set by the most recent
 * getJson call on this instance. I/O failures come back as WebServiceException with a TIMEOUT or
 * ERROR_PERMANENT status.
 */
package com.welvavex.util.android.ws;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Credentials;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JsonWebServiceTask<T> extends HttpWebServiceTask {

    private enum ResultType {
        OBJECT,
        ARRAY,
        MAP_OF_OBJECT,
        MAP_OF_ARRAY
    }

    /**
     * Written by each getJson method just before the request and read in readResponse; it stays
     * null until one of them is called.
     */
    private ResultType resultType;

    private final Class<T> clazz;
    private final String webappBaseUrl;
    private final String urlSuffix;
    private final Credentials credentials;
    /**
     * Optional token added as a Bearer header only for URLs on the data server; when empty,
     * setupConnection adds no extra headers.
     */
    private final String token;

    /**
     * Uses no token and task id -1.
     */
    public JsonWebServiceTask(final Class<T> clazz, final String taskName, final String webappBaseUrl,
                              final String urlSuffix, final Credentials credentials) {
        this(clazz, taskName, webappBaseUrl, urlSuffix, credentials, null, -1);
    }

    public JsonWebServiceTask(final Class<T> clazz, final String taskName, final String webappBaseUrl,
                              final String urlSuffix, final Credentials credentials, final String token, final long asyncTaskId) {
        super(taskName, asyncTaskId);
        this.clazz = clazz;
        this.webappBaseUrl = webappBaseUrl;
        this.urlSuffix = urlSuffix;
        this.token = token;
        this.credentials = credentials;
    }

    @Override
    protected String getBaseUrl() {
        return webappBaseUrl + urlSuffix;
    }

    /**
     * Accept is replaced by "application/json". setupConnection runs before sendBinary's own auth
     * step, so a token or Basic header set there replaces the one set here.
     */
    @Override
    protected void setupConnection(final HttpURLConnection connection) {
        super.setupConnection(connection);
        connection.setRequestProperty(HEADER_ACCEPT, "application/json");

        if (!TextUtils.isEmpty(token)) {
            connection.setRequestProperty("Referer", "ArcGIS_AndroidSDK");
            connection.setRequestProperty(HEADER_USER_AGENT, "ArcGIS.Android.10.1.1");
            // The token is only sent to the data server
            if (connection.getURL().toString().startsWith(State.getInstance().getDataServerUrl())) {
                connection.setRequestProperty(HEADER_AUTHORIZATION, "Bearer " + token);
            }
        }
    }

    @Override
    protected Object readResponse(final HttpURLConnection connection) throws IOException {
        int httpResponseCode = connection.getResponseCode();
        InputStream in = null;
        try {
            if (httpResponseCode < 400) {
                in = connection.getInputStream();
            }
            else {
                in = connection.getErrorStream();
            }
            JsonFactory jsonFactory = new JsonFactory();
            try (JsonParser jsonParser = jsonFactory.createParser(in)) {
                long start = System.currentTimeMillis();
                int objectCount;
                Object result;
                // Guards against a call to sendBinary without a getJson method having chosen a
                // shape.
                if (resultType == null) {
                    throw new IllegalArgumentException("resultType must be set");
                }
                switch(resultType) {
                case OBJECT:
                    result = JsonUtils.parseSingleObject(jsonParser, clazz);
                    objectCount = 1;
                    break;
                case ARRAY:
                    List<T> list = JsonUtils.parseObjectArray(jsonParser, clazz);
                    objectCount = list.size();
                    result = list;
                    break;
                // The logged count sums the list sizes, so {"a":[x,y],"b":[z]} counts 3 objects.
                case MAP_OF_ARRAY:
                    Map<String, List<T>> map = JsonUtils.parseMapOfObjectArray(jsonParser, clazz);
                    objectCount = 0;
                    Collection<List<T>> allValues = map.values();
                    for (List<T> values : allValues) {
                        objectCount += values.size();
                    }
                    result = map;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected resultType " + resultType);
                }
                if (LogUtils.isLoggable(Log.DEBUG))
                {
                    LogUtils.d("JSON " + taskName + " task read " + objectCount + " object(s) in " +
                            (System.currentTimeMillis() - start) + " ms");
                }
                return result;
            }
        } finally {
            // A failure on close is swallowed so it cannot replace the parsed result or an
            // exception already in flight.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * The cast is unchecked; it holds because resultType OBJECT makes readResponse return the
     * single parsed T.
     */
    public T getJsonObjectResponse(final Map<String, String> queryParams, final InputStream body, final long contentLength)
            throws WebServiceException {
        resultType = ResultType.OBJECT;
        return (T) getResponse(queryParams, body, contentLength);
    }

    public List<T> getJsonArrayResponse(final Map<String, String> queryParams, final InputStream body, final long contentLength)
            throws WebServiceException {
        resultType = ResultType.ARRAY;
        return (List<T>) getResponse(queryParams, body, contentLength);
    }

    public Map<String, List<T>> getJsonMapOfArrayResponse(final Map<String, String> queryParams, final InputStream body, final long contentLength)
            throws WebServiceException {
        resultType = ResultType.MAP_OF_ARRAY;
        return (Map<String, List<T>>) getResponse(queryParams, body, contentLength);
    }

    /**
     * Caught first, a WebServiceException keeps its status and is only logged. Connect timeouts
     * were already mapped in sendBinary, so the SocketTimeoutException branch covers timeouts
     * while writing or reading. Any other IOException becomes ERROR_PERMANENT.
     */
    private Object getResponse(final Map<String, String> queryParams, final InputStream body, final long contentLength)
            throws WebServiceException {
        try {
            return sendBinary(queryParams, credentials, body, contentLength);
        }
        catch (WebServiceException e) {
            String msg = "Error communicating with web service: " + e.getErrorStatus() + " - " + e.getMessage();
            LogUtils.w(msg, e);
            throw e;
        }
        catch (SocketTimeoutException e) {
            String msg = "Timeout communicating with web service: " + e.getMessage();
            LogUtils.w(msg, e);
            throw new WebServiceException(WebServiceException.ErrorStatus.TIMEOUT, msg);
        }
        catch (IOException e) {
            String msg = "IOException " + e.getClass().getName() + " communicating with web service: " + e.getMessage();
            LogUtils.w(msg, e);
            throw new WebServiceException(WebServiceException.ErrorStatus.ERROR_PERMANENT, msg);
        }
    }
}
