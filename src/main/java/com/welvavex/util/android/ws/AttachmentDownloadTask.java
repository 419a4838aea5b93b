/*
 * Asks the web service where an attachment can be downloaded from. It builds a RestTemplate that
 * uses the credentials and reads JSON replies, then calls "{globalid}/downloadUrl" under the base
 * URL. It returns the URL from the UploadUrl reply, or throws when that URL is null.
 */
package com.welvavex.util.android.ws;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.db.work.AttachmentFile;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.task.UploadUrl;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class AttachmentDownloadTask extends BaseAttachmentDownloadTask {

    /**
     * Construct an AttachmentDownloadTask which can be used to download an attachment
     */
    public AttachmentDownloadTask() {
        super("Attachment Download");
    }

    @NotNull
    @Override
    protected String getDownloadUrl(Credentials credentials, String baseUrl, @NotNull AttachmentFile attachment) throws Exception {
        LogUtils.i(String.format("Fetching attachment download URL %1$s %2$s", baseUrl, attachment));

        RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(credentials, null, 10000, 120000);
        MappingJackson2HttpMessageConverter mappingJacksonHttpMessageConverter = new MappingJackson2HttpMessageConverter(JsonUtils.getSharedObjectMapper());

        // Replacing the converter list means the reply is parsed only by Jackson, using the shared
        // ObjectMapper.
        restTemplate.setMessageConverters(Collections.singletonList((HttpMessageConverter<?>) mappingJacksonHttpMessageConverter));

        // The trailing slash keeps the global id as its own path segment, so ".../files" becomes
        // ".../files/{globalid}/downloadUrl".
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        // Only the global id fills the template's single placeholder; the later arguments match no
        // placeholder.
        final UploadUrl downloadUrl = restTemplate.getForObject(baseUrl + "{globalid}/downloadUrl",
                UploadUrl.class,
                attachment.getGlobalId(),
                attachment.getFilename(),
                attachment.getContentType(),
                "",
                attachment.getType());

        if (downloadUrl.getUrl() == null) {
            LogUtils.w("Failed to retrieve download URL.");
            throw new Exception("Failed to retrieve download URL.");
        }

        LogUtils.i(String.format("Fetching download URL complete: %1$s", downloadUrl.getUrl()));
        return downloadUrl.getUrl();
    }
}
