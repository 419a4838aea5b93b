package com.welvavex.util.android.ws;

import com.welvavex.common.util.StreamUtils;
import com.welvavex.common.util.TaskCanceller;
import com.welvavex.unity.data.Credentials;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;

public class FileUploadTask extends HttpWebServiceTask {
    private static final String CRLF = "\r\n";
    /**
     * Generated once per task. The header, footer and Content-Type header all read this field, so
     * they always agree.
     */
    private final String boundary = Long.toHexString(System.currentTimeMillis());
    private final String baseUrl;
    private final File file;
    private final TaskCanceller taskCanceller;
    private final byte[] bodyHeader;
    private final byte[] bodyFooter;

    /**
     * Construct a FileUploadTask which can be used to upload a file to the specified URL.
     *
     * @param taskName The name for this task.
     * @param baseUrl  Represents the URL (without any parameters) to upload the file to.
     * @param file     Represents the file to upload to the specified URL.
     */
    public FileUploadTask(String taskName, String baseUrl, File file, TaskCanceller taskCanceller) {
        this(taskName, baseUrl, file, null, taskCanceller);
    }

    /**
     * Construct a FileUploadTask which can be used to upload a file to the specified URL.
     *
     * @param taskName        The name for this task.
     * @param baseUrl         Represents the URL (without any parameters) to upload the file to.
     * @param file            Represents the file to upload to the specified URL.
     * @param fileContentType Optional Mime Type for the file upload
     */
    public FileUploadTask(String taskName, String baseUrl, File file, String fileContentType, TaskCanceller taskCanceller) {
        super(taskName);
        this.baseUrl = baseUrl;
        this.file = file;
        this.taskCanceller = taskCanceller;
        // Header and footer are built up front so their byte lengths are known when Content-Length
        // is computed in send().
        bodyHeader = generateBodyHeader(file, fileContentType, boundary);
        bodyFooter = generateBodyFooter(boundary);
    }

    private static byte[] generateBodyHeader(File file, String fileContentType, String boundary) {
        // Without an explicit type, the type is guessed from the file name's extension.
        final String contentType = (fileContentType == null) ? URLConnection.guessContentTypeFromName(file.getName()) : fileContentType;
        final StringBuilder bodyHeader = new StringBuilder();
        bodyHeader.append("--").append(boundary).append(CRLF);
        bodyHeader.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"").append(CRLF);
        bodyHeader.append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream").append(CRLF);
        bodyHeader.append("Content-Transfer-Encoding: binary").append(CRLF);
        // The blank line ends the part headers. The file bytes follow directly after it.
        bodyHeader.append(CRLF);
        // The bytes use the platform default charset, and Content-Length counts these bytes, not
        // characters.
        return bodyHeader.toString().getBytes();
    }

    private static byte[] generateBodyFooter(String boundary) {
        final StringBuilder bodyFooter = new StringBuilder();
        // The CRLF ends the file data. The "--" after the boundary marks it as the closing
        // delimiter.
        bodyFooter.append(CRLF);
        bodyFooter.append("--").append(boundary).append("--").append(CRLF);
        return bodyFooter.toString().getBytes();
    }

    /**
     * Send an HTTP POST with the specified query parameters and credentials.
     *
     * @param queryParams Represents any query parameters to append to the URL.
     * @param credentials The credentials to use with this request.
     * @throws IOException Thrown if an error occurs.
     */
    public String send(Map<String, String> queryParams, Credentials credentials) throws IOException {
        final FileInputStream in = new FileInputStream(file);
        // This must equal the bytes sendBody writes. For example, a 150-byte header, a 1000-byte
        // file and a 20-byte footer give 1170.
        final long contentLength = bodyHeader.length + file.length() + bodyFooter.length;
        // String.valueOf turns a null result into the text "null".
        return String.valueOf(sendBinary(queryParams, credentials, in, contentLength));
    }

    @Override
    protected void sendBody(HttpURLConnection connection, InputStream body) throws IOException {
        final int minChunkSize = 32;
        final int maxChunkSize = 16384;
        final OutputStream out = connection.getOutputStream();

        // Header, file and footer are written in this order to form the single multipart part.
        // Each copy can be stopped by the canceller.
        final InputStream headerIn = new ByteArrayInputStream(bodyHeader);
        StreamUtils.copyStream(headerIn, out, maxChunkSize, taskCanceller, null);
        StreamUtils.copyStream(body, out, maxChunkSize, taskCanceller, null);
        final InputStream footerIn = new ByteArrayInputStream(bodyFooter);
        StreamUtils.copyStream(footerIn, out, maxChunkSize, taskCanceller, null);

        out.close();
    }

    @Override
    protected void setupConnection(HttpURLConnection connection) {
        super.setupConnection(connection);
        // The boundary here must be the same one used in the body, or the server cannot split the
        // parts.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    @Override
    protected String getBaseUrl() {
        return baseUrl;
    }

    @Override
    protected String getRequestMethod() {
        return "POST";
    }
}
