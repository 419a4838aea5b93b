package com.welvavex.util.android.ws;

import android.util.Log;

import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.FileUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StreamProgressTracker;
import com.welvavex.common.util.StreamUtils;
import com.welvavex.common.util.TaskCanceller;
import com.welvavex.unity.data.Credentials;
import com.welvavex.util.android.FileErrorCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a file from a remote web service.
 */
public class FileDownloadTask extends HttpWebServiceTask {
    private final String remoteUrl;
    private final File localFile;
    private final boolean nomedia;
    private final TaskCanceller taskCanceller;
    private final StreamProgressTracker streamProgressTracker;
    private final long expectedSize;
    /**
     * Stays true (full rewrite) unless setupConnection finds a usable partial file and asks for a
     * byte range.
     */
    private boolean overwrite = true;
    /**
     * The Range header value sent, e.g. "bytes=400-999". It is compared against Content-Range in
     * readResponse.
     */
    private String requestBytes;
    /**
     * Set whenever the local file exists, but used only when the response is appended.
     */
    private long existingSize;

    /**
     * Constructs a new FileDownloadTask which will download a file to the specified local path.
     *
     * @param taskName              The name for the task.
     * @param remoteUrl             Represents the remote URL to download the file from.
     * @param localFile             Represents the local file to which the downloaded data will be written.
     * @param taskCanceller         Used to cancel the send() method.
     * @param streamProgressTracker Used with the send() method to report back bytes read.
     * @param expectedSize          If greater than 0, the expected size of the file
     */
    public FileDownloadTask(String taskName, String remoteUrl, File localFile, TaskCanceller taskCanceller, StreamProgressTracker streamProgressTracker, long expectedSize) {
        this(taskName, remoteUrl, localFile, false, taskCanceller, streamProgressTracker, expectedSize);
    }

    /**
     * Constructs a new FileDownloadTask which will download a file to the specified local path.
     *
     * @param taskName              The name for the task.
     * @param remoteUrl             Represents the remote URL to download the file from.
     * @param localFile             Represents the local file to which the downloaded data will be written.
     * @param nomedia               Whether the file should be exempted from the Android media scanner
     * @param taskCanceller         Used to cancel the send() method.
     * @param streamProgressTracker Used with the send() method to report back bytes read.
     * @param expectedSize          If greater than 0, the expected size of the file
     */
    public FileDownloadTask(String taskName, String remoteUrl, File localFile, boolean nomedia, TaskCanceller taskCanceller, StreamProgressTracker streamProgressTracker, long expectedSize) {
        super(taskName);
        this.remoteUrl = remoteUrl;
        this.localFile = localFile;
        this.nomedia = nomedia;
        this.taskCanceller = taskCanceller;
        this.streamProgressTracker = streamProgressTracker;
        this.expectedSize = expectedSize;
    }

    @Override
    protected String getBaseUrl() {
        return remoteUrl;
    }

    @Override
    protected Object readResponse(HttpURLConnection connection) throws IOException {
        final InputStream in = connection.getInputStream();
        boolean append = false;

        // If we have indicated that this is to be partial (overwrite is false) and the server answered with
        // partial content (status 206, or header contains Accept-Ranges: bytes), then check if the server has indicated
        // it has responded with the defined byte range.  If we get the expected response, copy the data and
        // append to the existing file.
        if (!overwrite && (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
                || "bytes".equals(connection.getHeaderField("Accept-Ranges")))) {
            LogUtils.i("Server indicates a continuing partial download (status 206 or Accept-Ranges: bytes)");
            final String contentRange = connection.getHeaderField("Content-Range");
            // Content-Range writes the unit with a space, not "=". A request of "bytes=400-999"
            // matches a response of "bytes 400-999/1000". Without a match, append stays false and
            // the file is rewritten from the start.
            if (null != contentRange && null != requestBytes && contentRange.contains(requestBytes.replace("=", " "))) {
                LogUtils.i("Server appears to have provided us with partial download as requested, appending to existing file: " + contentRange);
                append = true;
            }
        }

        final StreamProgressTracker streamProgressTracker = this.streamProgressTracker;
        if (streamProgressTracker != null) {
            // Stays -1 when Content-Length is missing or not a number. It is only used for
            // logging.
            long length = -1;
            final String contentLengthBytes = connection.getHeaderField("Content-Length");
            if (!TextUtils.isEmpty(contentLengthBytes)) {
                try {
                    length = Long.parseLong(contentLengthBytes);
                } catch (final NumberFormatException e) {
                    // continue
                }
            }

            if (append) {
                // When appending, progress counts from the bytes already on disk, so it does not
                // restart at zero.
                streamProgressTracker.setStartBytes(existingSize);
            }

            // The known size takes priority over Content-Length. For a range response,
            // Content-Length covers only the remaining bytes.
            if (expectedSize > 0) {
                // Set the expected file size
                streamProgressTracker.setTotalBytes(expectedSize);
            } else if (length > 0 && LogUtils.isLoggable(Log.VERBOSE)) {
                LogUtils.v("Remote file '" + remoteUrl + "' has size " + contentLengthBytes + " byte(s)");
            }
        }

        // Passing !append means the file is overwritten unless the partial range was confirmed.
        // CANCELLED is not an error: the method returns normally.
        final FileErrorCode fileErrorCode = FileUtils.getInstance().saveToFile(in, localFile, !append, nomedia, taskCanceller,
                streamProgressTracker);
        if ((fileErrorCode != FileErrorCode.SUCCESS) && (fileErrorCode != FileErrorCode.CANCELLED)) {
            // A timeout surfaces as a WebServiceException with TIMEOUT status. Other failures
            // become a plain IOException.
            if (fileErrorCode == FileErrorCode.NETWORK_TIMEOUT) {
                throw new WebServiceException(WebServiceException.ErrorStatus.TIMEOUT, "HTTP " + taskName);
            }
            throw new IOException("Error writing file '" + localFile + "': " + fileErrorCode);
        }

        return null;    // i.e. do not keep the response data in memory
    }

    /**
     * Send an HTTP GET without any query parameters or credentials.
     *
     * @throws java.io.IOException Thrown if an error occurs.
     */
    public void send() throws IOException {
        final Map<String, String> queryParams = new HashMap<String, String>();
        send(queryParams, null);
    }

    /**
     * Send an HTTP GET with the specified query parameters and credentials.
     *
     * @param queryParams Represents any query parameters to append to the URL.
     * @param credentials The credentials to use with this request.
     * @throws java.io.IOException
     */
    public void send(Map<String, String> queryParams, Credentials credentials) throws IOException {
        // No body and length 0: only the response is handled.
        sendBinary(queryParams, credentials, null, 0);
    }

    @Override
    protected void sendBody(HttpURLConnection connection, InputStream body) throws IOException {
        final OutputStream out = connection.getOutputStream();
        // Progress is reported while copying, but no canceller is passed, so this copy cannot be
        // cancelled.
        StreamUtils.copyStream(body, out, 16384, null, streamProgressTracker);
        out.close();
    }

    @Override
    protected void setupConnection(HttpURLConnection connection) {
        super.setupConnection(connection);

        // 30 seconds without data fails the read.
        connection.setReadTimeout(30000);

        // If a local file smaller than the expected size exists, it was probably downloaded partially,
        // so request only the remaining bytes
        if (expectedSize > 0) {
            // A file already at or above the expected size gives remainingBytes <= 0, so the whole
            // file is downloaded again and overwritten.
            if (localFile.exists()) {
                existingSize = localFile.length();
                final long remainingBytes = expectedSize - localFile.length();
                //Ensure we are not downloading 0 or -1 bytes, and that the total remaining isn't the whole file
                if (remainingBytes > 0 && remainingBytes != expectedSize) {
                    overwrite = false;//Specify that we do NOT want this download to overwrite existing data
                    // The range end is inclusive. With expected 1000 and 400 on disk, this asks
                    // for "bytes=400-999", i.e. 600 bytes.
                    requestBytes = "bytes=" + existingSize + "-" + (expectedSize - 1); //Set the bytes we are looking for
                    LogUtils.i("Requesting byte range: " + requestBytes);
                    connection.setRequestProperty("Range", requestBytes);//Configure the download for partial
                }
            }
        }
    }
}
