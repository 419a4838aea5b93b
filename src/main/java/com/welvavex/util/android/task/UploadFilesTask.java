/*
 * Uploads a collection of files one at a time, optionally copying each one into the external cache
 * first and deleting the original after a successful upload. When the credentials carry a tenant,
 * uploadFile uses getUploadUrl to fetch a target URL with RestTemplate and putFile to PUT the file
 * there with OkHttp. Otherwise it sends the file through FileUploadTask to the "transfers"
 * endpoint. runTask reports progress before each file and returns either the latest failure or
 * SUCCESS, and onPostExecute dismisses the progress UI once base handling is done.
 */
package com.welvavex.util.android.task;

import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.FileUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.util.android.FileErrorCode;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.ws.FileUploadTask;
import com.welvavex.util.android.ws.HttpWebServiceTask;
import com.welvavex.util.android.ws.WebServiceException;
import com.welvavex.util.android.ws.WebServiceException.ErrorStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Its result goes into the shared store from State, so it can be read back by task ID.
 */
public class UploadFilesTask extends Task<SimpleTaskResult>
{
    private final int                   initialMessage;
    private final Collection<File>      originalFiles;
    private final String                artifactsServerUrl;
    private final Credentials           credentials;
    /**
     * The initializer is always overwritten by the constructor.
     */
    private boolean                     deleteOnSuccessfulUpload = false;
    /**
     * When true, the cache copy is the file sent, but deleteOnSuccessfulUpload still deletes the
     * original.
     */
    private final boolean               copyFirst;

    public UploadFilesTask(final String artifactsServerUrl,
            final int initialMessage, final Collection<File> originalFiles, final boolean copyFirst, Credentials credentials,
            final boolean deleteOnSuccessfulUpload)
    {
        super("UploadFiles", State.getInstance().getTaskIdGenerator(), State.getInstance().getTaskResultStore());
        this.initialMessage = initialMessage;
        this.originalFiles = originalFiles;
        this.copyFirst = copyFirst;
        this.artifactsServerUrl = artifactsServerUrl;
        this.credentials = credentials;
        this.deleteOnSuccessfulUpload = deleteOnSuccessfulUpload;
    }

    /**
     * max is null for exactly one file, giving indeterminate progress. With three files, progress
     * 0, 1 and 2 of 3 is reported, each before its upload, so n of n is never shown. Failures do
     * not stop the loop, and a later error replaces an earlier one. An empty collection returns
     * SUCCESS.
     */
    @Override
    protected SimpleTaskResult runTask() {
        final long start = System.currentTimeMillis();
        SimpleTaskResult finalResult = null;
        final Integer max = originalFiles.size() == 1 ? null : originalFiles.size();
        int i = 0;
        for (final File file : originalFiles) {
            _publishProgress(new TaskProgress(getInitialMessage(), null, i, max));
            final SimpleTaskResult result = uploadFile(file, credentials);
            i++;
            LogUtils.i("Uploading file: "+file.getAbsolutePath());
            // A failed file is kept whatever deleteOnSuccessfulUpload says.
            if (result.isError()) {
                finalResult = result;
            }
            else {
                if(deleteOnSuccessfulUpload) {
                    if (!file.delete()) {
                        LogUtils.i("Failed to delete file: " +file.getAbsolutePath());
                    }
                }
            }
        }

        if (finalResult == null) {
            finalResult = SimpleTaskResult.SUCCESS;
        }
        final Date end = new Date();
        LogUtils.i("  ...finished " + taskName + " task " + id + " (took " + (end.getTime() - start) + " ms)");

        return finalResult;
    }

    /**
     * Calls BaseUiUtils directly on the calling thread instead of going through onProgressUpdate.
     * No EventBus progress event is posted and callback.onTaskProgress is not called.
     */
    @Override
    protected void _publishProgress(TaskProgress taskProgress) {
        BaseUiUtils.getInstance().onTaskProgress(taskProgress.setTask(this));
    }

    /**
     * Runs the base handling first (storing the result, posting the sticky event, notifying the
     * callback and deregistering) and only then dismisses the progress UI.
     */
    @Override
    protected void onPostExecute(SimpleTaskResult simpleTaskResult)
    {
        super.onPostExecute(simpleTaskResult);
        BaseUiUtils.getInstance().dismissProgress();
    }

    /**
     * A missing or zero-length file counts as SUCCESS so it does not fail the batch. A failed copy
     * returns FAILURE with a null response before any upload is tried.
     */
    protected SimpleTaskResult uploadFile(final File originalFile, Credentials credentials)
    {
        if (!originalFile.exists() || originalFile.length() <= 0) {
            LogUtils.i(" Not uploading file as it doesn't exist: " + originalFile.getPath());
            return SimpleTaskResult.SUCCESS;
        }
        final File file;
        if (copyFirst) {
            // Copies go to the cache root under the original name, so two originals with the same
            // name share one target path. The copy is not deleted here.
            file = new File(Platform.getInstance().getExternalCacheRoot(), originalFile.getName());
            final FileErrorCode fileErrorCode = FileUtils.getInstance().copyFile(originalFile, file,
                    true, this, null);
            if (FileErrorCode.SUCCESS != fileErrorCode) {
                LogUtils.e(fileErrorCode + " error copying '" + originalFile + "' to '" + file + "'");
                return new SimpleTaskResult(new Date(), ErrorStatus.FAILURE, null);
            }
            LogUtils.d("Successfully copied '" + originalFile + "' to '" + file + "'");
        } else {
            file = originalFile;
        }
        final long start = System.currentTimeMillis();
        ErrorStatus errorStatus;
        String response = null;

        LogUtils.i("Using artifacts URL " + "'" + artifactsServerUrl + "' with username '" + credentials.getUsername() + "'");
        // A non-null tenant selects the token flow, in which response stays null because putFile
        // returns only a status.
        if (null != credentials.getTenant()) {
            LogUtils.i("Uploading to new token based upload service...");
            errorStatus = putFile(credentials, artifactsServerUrl, file.getAbsolutePath());
            LogUtils.i("Uploading to new token based upload service complete.");
        } else {
            LogUtils.i("Uploading to old password based upload service.");
            // artifactsServerUrl is joined to "transfers" as is, so here it has to end with a
            // slash; getUploadUrl adds one itself.
            final String url = artifactsServerUrl + "transfers";
            final FileUploadTask fileUploadTask = new FileUploadTask(taskName, url, file, this);
            final String lastUsername = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_username.name(), null);
            // Falls back to "UNKNOWN" when no stored login username exists or it is empty.
            final String usernameText = TextUtils.isEmpty(lastUsername) ? "UNKNOWN" : lastUsername;
            // Builds the short app name, then "_Android_", then the version-and-build string.
            final String deploymentText = Platform.getInstance().getString(R.string.app_name_short) + "_Android_" + Platform.getInstance().getVersionAndBuild();
            final HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put("deployment", deploymentText);
            queryParams.put("username", usernameText);
            try {
                response = fileUploadTask.send(queryParams, credentials);

                errorStatus = ErrorStatus.SUCCESS;

            } catch (final FileNotFoundException e) {
                LogUtils.w("Unexpected FileNotFoundException from " + this.taskName + " task " + id + " uploading '" + file + "': " + e.getMessage(), e);
                errorStatus = ErrorStatus.FAILURE;
            } catch (final WebServiceException e) {
                LogUtils.w("Unexpected web service error from " + this.taskName + " task " + id + " uploading '" + file + "': "
                        + e.getMessage(), e);
                // Keeps the service's own status rather than collapsing it to FAILURE.
                errorStatus = e.getErrorStatus();
            } catch (final Exception t) {
                // Catch-all for errors not covered by the blocks above
                LogUtils.e("Unexpected error from " + this.taskName + " task " + id + " uploading '" + file + "': " + t.getMessage(), t);
                errorStatus = ErrorStatus.UNKNOWN;
            }
        }
        // A cancellation overrides any status, including SUCCESS.
        if (isCancelled()) {
            errorStatus = ErrorStatus.CANCELLED;
        }
        final Date end = new Date();
        LogUtils.i("  ...finished " + file.getPath() + " file " + id + " (took " + (end.getTime() - start) + " ms)");
        return new SimpleTaskResult(end, errorStatus, response);
    }

    /**
     * Any exception, including a failure in getUploadUrl, becomes FAILURE, as does any non-2xx
     * reply. Timeouts are 30 s to connect, 120 s to read and 30 s to write.
     */
    protected ErrorStatus putFile(Credentials credentials, String baseUrl, String file)
    {
        try {
            LogUtils.i(String.format("Upload file URL %1$s %2$s %3$s",baseUrl,file,credentials.getUsername()));
            final FileSystemResource fsr = new FileSystemResource(file);
            String mimeTypeStr;
            // The suffix check is case-sensitive, so "a.ZIP" is sent as application/octet-stream.
            if(fsr.getFilename().endsWith(".zip")) {
                mimeTypeStr = "application/zip";
            } else {
                mimeTypeStr = "application/octet-stream";
            }

            final String putUrl = getUploadUrl(credentials,baseUrl,fsr.getFilename(),mimeTypeStr);
            RequestBody requestBody = RequestBody.create(MediaType.parse(mimeTypeStr), fsr.getFile());
            Request request = new Request.Builder()
                    .url(putUrl)
                    .addHeader("x-amz-meta-type","7")
                    .addHeader("x-amz-meta-platforms","3,4,5")
                    .addHeader("x-amz-meta-name",fsr.getFilename())
                    .put(requestBody)
                    .build();

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
            // try-with-resources closes the response and its body on every path.
            try (Response response = client.newCall(request).execute()) {
                if(response.isSuccessful()) {
                    return ErrorStatus.SUCCESS;
                } else {
                    LogUtils.w("Error uploading file response message: " + response.message());
                    return ErrorStatus.FAILURE;
                }
            }
        } catch (Exception ex) {
            LogUtils.w("Error uploading file: " + ex.getMessage(), ex);
            return ErrorStatus.FAILURE;
        }
    }

    /**
     * Only a Jackson converter is installed, so the reply is parsed as JSON into UploadUrl. A
     * baseUrl without a trailing slash gets one before artifacts/uploads/.
     */
    protected String getUploadUrl(Credentials credentials, String baseUrl, String fileName, String contentType) throws Exception {

        LogUtils.i(String.format("Fetching upload URL %1$s %2$s %3$s", baseUrl, fileName, credentials.getUsername()));
        RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(credentials, null, 10000, 120 * 1000);

        MappingJackson2HttpMessageConverter mappingJacksonHttpMessageConverter = new MappingJackson2HttpMessageConverter(JsonUtils.getSharedObjectMapper());
        restTemplate.setMessageConverters(Collections.singletonList(mappingJacksonHttpMessageConverter));
        if (!baseUrl.endsWith("/"))
            baseUrl += "/";
        // Variadic values fill the placeholders one per occurrence in order, which is why fileName
        // is passed for both of its appearances.
        UploadUrl putUrl = restTemplate.getForObject(baseUrl + "artifacts/uploads/{fileName}?type=7&content-type={contentType}&name={fileName}&platforms=3,4,5", UploadUrl.class, fileName , contentType, fileName );
        // A missing URL throws, which putFile turns into FAILURE.
        if(putUrl.getUrl()==null) {
            LogUtils.w("Failed to retrieve upload URL.");
            throw new Exception("Failed to retrieve upload URL.");
        }
        LogUtils.i(String.format("Fetching upload URL complete: %1$s", putUrl.getUrl()));
        return putUrl.getUrl();
    }

    /**
     * Resolves the stored resource ID through Platform on every call.
     */
    @Override
    public String getInitialMessage() {
        return Platform.getInstance().getString(initialMessage);
    }

    /**
     * Forced true, so the onPreExecute and onPostExecute posts happen whatever
     * setPublishProgressEvents was given.
     */
    @Override
    protected boolean isPublishProgressEvents() {
        return true;
    }

    /**
     * Sticky posts keep the latest task event for subscribers that register later.
     */
    @Override
    protected boolean isSticky() {
        return true;
    }
}
