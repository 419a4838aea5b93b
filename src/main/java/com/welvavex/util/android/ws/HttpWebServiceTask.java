/*
 * Sends one HTTP request per call through HttpURLConnection, turns failing status codes into
 * WebServiceException, and also builds Spring RestTemplate instances for callers. Subclasses
 * supply the base URL and may override the request method, connection setup and response reading.
 * In a send call, control runs send or sendBinary, then getUrl and getQueryString, then
 * setupConnection, then the Authorization header, connect, sendBody, checkResponseCode and
 * readResponse, and the connection is disconnected in a finally block. The RestTemplate factories
 * read credentials, token and protocol version from the State and TokenManager singletons, and add
 * an interceptor that sets auth and client headers on every request.
 */
package com.welvavex.util.android.ws;

import android.util.Log;

import com.welvavex.common.resttemplate.OkHttpClientHttpRequestFactory;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.Base64;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StreamUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.model.config.AuthenticationResponse;
import com.welvavex.unity.ws.TokenManager;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.ui.UiMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.InterceptingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public abstract class HttpWebServiceTask {
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_CONNECTION = "Connection";

    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Query keys and values are percent-encoded as bytes in this single-byte charset rather than
     * UTF-8, so "é" becomes the one escape "%E9".
     */
    public static final String URL_ENCODING_FORMAT = "windows-1252";

    /**
     * Level handed to LogUtils.log when sendBinary logs the request line; setLogLevel changes it
     * for this instance only.
     */
    protected int logLevel = 4;

    /**
     * Chunk size used both when copying a request body and when reading a response, in 16 KiB
     * steps.
     */
    protected static final int DEFAULT_CHUNK_SIZE_BYTES = 16 * 1024;

    /**
     * Timeouts are in milliseconds; setupConnection and the no-argument getRestTemplate use
     * CONNECT_TIMEOUT and READ_TIMEOUT, and the other values are for callers that pass them in.
     */
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 120000;
    public static final int ARTIFACT_READ_TIMEOUT = 30000;
    public static final int READ_TIMEOUT_LONG = 600000;

    protected final String taskName;
    /**
     * Appears only in the request log line, so log entries can be matched to a task; it is -1 when
     * no id is given.
     */
    private final long asyncTaskId;
    /**
     * When false, getQueryString rewrites every "+" produced by URLEncoder into "%20".
     */
    private final boolean encodeSpaceAsPlus;

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(final int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Chains to the three-argument constructor with no task id (-1) and spaces encoded as "+".
     */
    public HttpWebServiceTask(final String taskName) {
        this(taskName, -1);
    }

    public HttpWebServiceTask(final String taskName, final long asyncTaskId) {
        this(true, taskName, asyncTaskId);
    }

    public HttpWebServiceTask(final boolean encodeSpaceAsPlus, final String taskName, final long asyncTaskId) {
        this.encodeSpaceAsPlus = encodeSpaceAsPlus;
        this.taskName = taskName;
        this.asyncTaskId = asyncTaskId;
    }

    /**
     * Runs inside sendBinary right after the connection is opened and before any header is added
     * or connect is called. A rejected method name is only logged, so the request goes out with
     * the connection's existing method. "Connection: close" asks the server not to keep the socket
     * alive for reuse.
     */
    protected void setupConnection(final HttpURLConnection connection) {
        String protocol = getRequestMethod();
        try {
            connection.setRequestMethod(protocol);
        }
        catch (ProtocolException e) {
            LogUtils.e("Invalid protocol '" + protocol + "' for HTTP " + taskName + " request", e);
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestProperty(HEADER_CONNECTION, "close");
        connection.setRequestProperty(HEADER_ACCEPT, "*/*");

        connection.setInstanceFollowRedirects(true);
    }

    protected String getRequestMethod() {
        return "GET";
    }

    protected String getUrl(final Map<String, String> queryParams) {
        return getBaseUrl() + ((queryParams == null || queryParams.isEmpty()) ? "" : "?" + getQueryString(queryParams));
    }

    /**
     * Pairs follow the map's iteration order, and a null value yields a bare key with no "=". If
     * encoding the key fails, the pair is logged and dropped; if encoding the value fails, the key
     * has already been appended and stays without a value.
     */
    protected String getQueryString(final Map<String, String> queryParams) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                String encodedKey = URLEncoder.encode(key, URL_ENCODING_FORMAT);
                // Adds "&" only between pairs, so the string never starts or ends with one.
                if (s.length() > 0) {
                    s.append('&');
                }
                s.append(encodedKey);
                if (value != null) {
                    String encodedValue = URLEncoder.encode(value, URL_ENCODING_FORMAT);
                    s.append('=');
                    s.append(encodedValue);
                }
            }
            catch (UnsupportedEncodingException e) {
                String msg = "Unexpected error encoding '" + key + "'" +
                        (value == null ? "" : (" / '" + value + "'")) + " as " + URL_ENCODING_FORMAT + " for HTTP " + taskName + " request";
                LogUtils.e(msg, e);
            }
        }
        String result = s.toString();
        // URLEncoder turns "a b" into "a+b", and this makes it "a%20b". A literal "+" in the input
        // was already encoded as "%2B", so only spaces are changed.
        if (!encodeSpaceAsPlus) {
            result = result.replace("+", "%20");
        }
        return result;
    }

    protected abstract String getBaseUrl();

    public String send(final Map<String, String> queryParams) throws IOException {
        return send(queryParams, null, null);
    }

    /**
     * The body is turned into bytes with the platform default charset, and Content-Length is the
     * byte count rather than the character count. The result is String.valueOf of whatever
     * readResponse returns, so a subclass that returns objects yields their toString.
     */
    public String send(final Map<String, String> queryParams, final Credentials credentials, final String body) throws IOException {
        InputStream in = null;
        long contentLength = 0;
        if (body != null) {
            byte[] bytes = body.getBytes();
            in = new ByteArrayInputStream(bytes);
            contentLength = bytes.length;
        }
        return String.valueOf(sendBinary(queryParams, credentials, in, contentLength));
    }

    /**
     * A null proxy from BaseNetworkUtils means the URL is opened directly.
     */
    private static Proxy getProxy() {
        return BaseNetworkUtils.getInstance().getProxy();
    }

    /**
     * Opens the connection, applies setupConnection, adds auth and Content-Length, connects,
     * writes the body, checks the status and reads the response. contentLength is only used for
     * the header, so the caller must pass the exact byte count of body.
     */
    protected Object sendBinary(final Map<String, String> queryParams, final Credentials credentials, final InputStream body,
                                final long contentLength) throws IOException {
        URL url = new URL(getUrl(queryParams));
        // The log line shows the username when credentials are given but never the password.
        String msg = "HTTP " + taskName + " " + asyncTaskId + " request: " + getRequestMethod() +
                " " + (credentials == null ? "" : (credentials.getUsername() + "@")) + url.toExternalForm();
        LogUtils.log(getLogLevel(), msg, false);
        HttpURLConnection connection;
        final Proxy proxy = getProxy();
        if (proxy != null) {
            connection = (HttpURLConnection) url.openConnection(proxy);
        }
        else {
            connection = (HttpURLConnection) url.openConnection();
        }
        // This must run before the headers below and before connect, because HttpURLConnection
        // rejects request properties once it is connected.
        setupConnection(connection);
        // A token from TokenManager takes precedence; Basic auth is used only when there is no
        // token and a username is present, and then a password is required. Example: "u" and "p"
        // give "Basic " plus the Base64 of "u:p".
        String token = TokenManager.getInstance().getToken(credentials);
        if (token != null) {
            connection.setRequestProperty(HEADER_AUTHORIZATION, "Bearer " + token);
        }
        else if (credentials != null && credentials.getUsername() != null) {
            if(credentials.getPassword() == null) {
                throw new IllegalArgumentException("Password must be supplied if username is supplied");
            }
            connection.setRequestProperty(HEADER_AUTHORIZATION,
                    "Basic " + Base64.encode((credentials.getUsername() + ":" + credentials.getPassword()).getBytes()));
        }

        // setDoOutput must be set before connect for the later getOutputStream call to work.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty(HEADER_CONTENT_LENGTH, String.valueOf(contentLength));
        }
        // Only connect failures are mapped here: a timeout becomes TIMEOUT and a refused
        // connection ERROR_TRANSIENT, while other IOExceptions propagate unchanged.
        try {
            connection.connect();
        }
        catch (SocketTimeoutException e) {
            throw new WebServiceException(WebServiceException.ErrorStatus.TIMEOUT, "HTTP " + taskName + " request: " + e.getMessage(), e);
        }
        catch (ConnectException e) {
            throw new WebServiceException(WebServiceException.ErrorStatus.ERROR_TRANSIENT, "Connection error for HTTP " + taskName + " request: " + e.getMessage(), e);
        }
        try {
            if (body != null) {
                sendBody(connection, body);
            }
            // Asking for the status after the body is written completes the request and waits for
            // the server's reply.
            int httpResponseCode = connection.getResponseCode();
            try {
                checkResponseCode(httpResponseCode, connection);
            }
            catch (WebServiceException e) {
                // Body may still be useful so read it here in case it will help diagnose what went wrong
                if (LogUtils.isLoggable(Log.DEBUG)) {
                    try {
                        readResponseAsString(connection, taskName);
                    }
                    catch (IOException f) {
                        // Don't let the failure to get the body override the original problem
                    }
                }
                throw e;
            }
            // readResponse is reached only when checkResponseCode accepted the status.
            return readResponse(connection);
        }
        finally {
            // Runs on every path, including thrown status and read errors, so the connection is
            // always released.
            connection.disconnect();
        }
    }

    /**
     * Copies the body in 16 KiB chunks; closing the output stream completes the request body
     * before the status is read.
     */
    protected void sendBody(final HttpURLConnection connection, final InputStream body) throws IOException {
        OutputStream out = connection.getOutputStream();
        StreamUtils.copyStream(body, out, DEFAULT_CHUNK_SIZE_BYTES, null, null);
        out.close();
    }

    /**
     * Uses the credentials and client protocol version held in State, with the default timeouts.
     */
    public static RestTemplate getRestTemplate() {
        String clientProtocolVersion = State.getInstance().getClientProtocolVersion();
        return getRestTemplate(State.getInstance().getCredentials(), clientProtocolVersion, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public static RestTemplate getRestTemplate(final int connectTimeout, final int readTimeout) {
        String clientProtocolVersion = State.getInstance().getClientProtocolVersion();
        return getRestTemplate(State.getInstance().getCredentials(), clientProtocolVersion, connectTimeout, readTimeout);
    }

    /**
     * Returns the plain template when there is nothing to add: no usable credentials, no version
     * and an empty token. Otherwise each request passes through an interceptor, so the token is
     * looked up when the request is sent, not when the template is built.
     */
    public static RestTemplate getRestTemplate(final Credentials credentials, final String clientProtocolVersion,
                                               final int connectTimeout, final int readTimeout) {
        RestTemplate restTemplate = getRestTemplateMinimal(connectTimeout, readTimeout);

        if ((credentials == null ||
            (credentials.getUsername() == null && !credentials.hasPasswordOrIsSsoEnabled())) &&
            clientProtocolVersion == null &&
            TextUtils.isEmpty(TokenManager.getInstance().getToken())) {
            return restTemplate;
        }


        ClientHttpRequestInterceptor clientHttpRequestInterceptor = (HttpRequest requestInfo, byte[] bytes, ClientHttpRequestExecution clientHttpRequestExecution) -> {
            // Because && binds tighter than ||, the second login-type comparison stands on its
            // own, and the branch can be entered with null credentials. The first part needs a
            // username plus either a password or SSO, or the first login type.
            if (credentials != null && credentials.getUsername() != null && (credentials.hasPasswordOrIsSsoEnabled() || "Arcgis Online".equals(State.getInstance().getLoginType())) ||  "Arcgis Enterprise".equals(State.getInstance().getLoginType()) ) {
                String token = TokenManager.getInstance().getToken(credentials);
                if (token != null) {
                    requestInfo.getHeaders().add(HEADER_AUTHORIZATION, "Bearer " + token);
                }
                else {
                    // With no token, a null credential or a tenant-bound credential stops the
                    // request with a 401 exception before anything is sent; otherwise a Basic
                    // header is used.
                    if (credentials == null || credentials.getTenant() != null) {
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "Failed to fetch Unity token.");
                    }
                    requestInfo.getHeaders().add(HEADER_AUTHORIZATION,
                            StringUtils.getBasicAuthHeader(credentials.getUsername(), credentials.getPassword()));
                }
            } else {
                // Without qualifying credentials only a bare TokenManager token is accepted, and a
                // missing one aborts the request.
                String token = TokenManager.getInstance().getToken();
                if (token != null) {
                    requestInfo.getHeaders().add(HEADER_AUTHORIZATION, "Bearer " + TokenManager.getInstance().getToken());
                }
                else {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "Failed to fetch Unity token.");
                }
            }
            // The same version value is sent under both header name prefixes.
            if (clientProtocolVersion != null) {
                requestInfo.getHeaders().add("WelvavexConnect-Client-Platform", "Android");
                requestInfo.getHeaders().add("WelvavexConnect-Client-Version", clientProtocolVersion);
                requestInfo.getHeaders().add("WelvavexUnity-Client-Platform", "Android");
                requestInfo.getHeaders().add("WelvavexUnity-Client-Version", clientProtocolVersion);
            }
            return clientHttpRequestExecution.execute(requestInfo, bytes);
        };

        // Wrapping the template's existing factory keeps the OkHttp timeouts and proxy set in
        // getRestTemplateMinimal.
        InterceptingClientHttpRequestFactory interceptingRequestFactory = new InterceptingClientHttpRequestFactory(
                restTemplate.getRequestFactory(), Collections.singletonList(clientHttpRequestInterceptor));
        restTemplate.setRequestFactory(interceptingRequestFactory);

        return restTemplate;
    }

    /**
     * Builds a template with no auth headers and a single JSON converter built on the shared
     * ObjectMapper.
     */
    public static RestTemplate getRestTemplateMinimal(final int connectTimeout, final int readTimeout) {
        MappingJackson2HttpMessageConverter mappingJacksonHttpMessageConverter =
                new MappingJackson2HttpMessageConverter(JsonUtils.getSharedObjectMapper());
        return getRestTemplateMinimal(connectTimeout, readTimeout, Collections.singletonList(mappingJacksonHttpMessageConverter));
    }

    /**
     * The given converters replace RestTemplate's default converter list, so only those formats
     * can be read or written.
     */
    public static RestTemplate getRestTemplateMinimal(final int connectTimeout, final int readTimeout, final List<HttpMessageConverter<?>> converters) {
        OkHttpClientHttpRequestFactory requestFactory = new OkHttpClientHttpRequestFactory();
        requestFactory.setConnectTimeout(connectTimeout);
        requestFactory.setReadTimeout(readTimeout);
        requestFactory.setProxy(getProxy());
        RestTemplate restTemplate = new RestTemplate(converters);
        restTemplate.setRequestFactory(requestFactory);
        return restTemplate;
    }

    /**
     * setBufferRequestBody(false) makes Spring stream request bodies instead of holding them in
     * memory. No auth interceptor is added, so callers must set any headers themselves.
     */
    public static RestTemplate getRestTemplateForAttachments(final int connectTimeout, final int readTimeout) {
        MappingJackson2HttpMessageConverter mappingJacksonHttpMessageConverter =
                new MappingJackson2HttpMessageConverter(JsonUtils.getSharedObjectMapper());
        List<HttpMessageConverter<?>> converters = Collections.singletonList(mappingJacksonHttpMessageConverter);
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setBufferRequestBody(false);
        simpleClientHttpRequestFactory.setConnectTimeout(connectTimeout);
        simpleClientHttpRequestFactory.setReadTimeout(readTimeout);
        simpleClientHttpRequestFactory.setProxy(getProxy());
        RestTemplate restTemplate = new RestTemplate(converters);
        restTemplate.setRequestFactory(simpleClientHttpRequestFactory);
        return restTemplate;
    }

    protected void checkResponseCode(final int httpResponseCode, final HttpURLConnection connection) throws WebServiceException {
        checkResponseCode(httpResponseCode, connection, taskName);
    }

    /**
     * Accepts 200, 201, 202, 203, 204 and 206 only, so redirects and codes such as 304 count as
     * failures. For any other code the body is read, or left null if the read fails, and passed to
     * throwException.
     */
    public static void checkResponseCode(final int httpResponseCode, final HttpURLConnection connection, final String taskName)
            throws WebServiceException {
        switch (httpResponseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
            case HttpURLConnection.HTTP_NO_CONTENT:
            case HttpURLConnection.HTTP_PARTIAL:
                // No exception
                break;

            default:
                String responseBody = null;
                try {
                    responseBody = readResponseAsString(connection, taskName);
                }
                catch (IOException e) {
                    LogUtils.w("Failed to parse unauthorized response: " + e.getMessage(), e);
                }
                throwException(httpResponseCode, responseBody, taskName);
        }
    }

    protected Object readResponse(final HttpURLConnection connection) throws IOException {
        return readResponseAsString(connection, taskName);
    }

    /**
     * Statuses below 400 are read from the input stream and others from the error stream, which
     * may be null, giving "". Bytes are decoded as UTF-8 only after the whole body is in.
     */
    private static String readResponseAsString(final HttpURLConnection connection, final String taskName) throws IOException {
        byte[] buffer = new byte[DEFAULT_CHUNK_SIZE_BYTES];
        // Collect raw bytes so multi-byte characters split across reads decode correctly
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        long start = System.currentTimeMillis();
        long byteCount = 0;
        InputStream in = null;

        int httpResponseCode = connection.getResponseCode();
        try {
            if (httpResponseCode < 400) {
                in = connection.getInputStream();
            }
            else {
                in = connection.getErrorStream();
            }
            if (in != null) {
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    byteCount += bytesRead;
                    response.write(buffer, 0, bytesRead);
                }
            }
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
        String result = response.toString("UTF-8");
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("HTTP " + taskName + " response code " + httpResponseCode + " read " + byteCount + " byte(s) in " +
                    (System.currentTimeMillis() - start) + " ms");
            // The body text is logged only when it is under 50000 bytes, which keeps large
            // payloads out of the log.
            if (byteCount < 50000) {
                LogUtils.d("HTTP " + taskName + " response code " + httpResponseCode + ": ");
                LogUtils.d(result);
            }
        }
        return result;
    }

    /**
     * Maps 504 to TIMEOUT, 403 to FORBIDDEN, 404 to ERROR_PERMANENT, 401 to a status parsed from
     * the body, and any other code to UNKNOWN. For the success codes it only logs and returns
     * without throwing.
     */
    public static void throwException(int httpResponseCode, final String response, final String taskName)
            throws WebServiceException {
        switch (httpResponseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
            case HttpURLConnection.HTTP_NO_CONTENT:
            case HttpURLConnection.HTTP_PARTIAL:
                LogUtils.e("throwException called for non-error response code!");
                break;

            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                throw new WebServiceException(WebServiceException.ErrorStatus.TIMEOUT,
                        "HTTP " + taskName + " response code: " + httpResponseCode);

            case HttpURLConnection.HTTP_FORBIDDEN:
                throw new WebServiceException(WebServiceException.ErrorStatus.FORBIDDEN,
                        "HTTP " + taskName + " response code: " + httpResponseCode);

           case HttpURLConnection.HTTP_UNAUTHORIZED:
               // Stays UNAUTHORIZED_UNKNOWN when the body is null, cannot be parsed, or has no
               // type. Otherwise the type enum supplies the status, and a description becomes a
               // UiMessage only for the Unknown type.
               WebServiceException.ErrorStatus errorStatus = WebServiceException.ErrorStatus.UNAUTHORIZED_UNKNOWN;
               UiMessage uiMessage = null;

               // Try to parse the response, it might tell us more than raw HTTP error code
               String description = null;
               LogUtils.i("Unauthorized raw response: " + response);
               try {
                   AuthenticationResponse authResponse = response == null ? null : JsonUtils.getSharedObjectMapper().readValue(response,
                           AuthenticationResponse.class);
                   if (authResponse != null && authResponse.getType() != null) {
                       LogUtils.d(authResponse.toString());
                       errorStatus = authResponse.getTypeEnum().getErrorStatus();
                       if (authResponse.getTypeEnum() == AuthenticationResponse.Type.Unknown) {
                           description = authResponse.getDescription();
                       }
                   }
               }
               catch (IOException e) {
                   LogUtils.w("Failed to parse unauthorized response: " + e.getMessage(), e);
               }

               if (description != null) {
                   uiMessage = new UiMessage(null, description);
               }
               throw new WebServiceException(errorStatus, uiMessage,
                       "HTTP " + taskName + " response code: " + httpResponseCode, null);

            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new WebServiceException(WebServiceException.ErrorStatus.ERROR_PERMANENT,
                        "HTTP " + taskName + " response code: " + httpResponseCode);

            default:
                LogUtils.w("Error response code from server, response body: " + response);
                throw new WebServiceException(WebServiceException.ErrorStatus.UNKNOWN,
                        "HTTP " + taskName + " response code: " + httpResponseCode);
        }
    }
}
