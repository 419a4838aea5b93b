/*
 * Bean whose single url field Jackson fills from the upload-URL reply in getUploadUrl.
 */
package com.welvavex.util.android.task;

import com.welvavex.common.annotations.DontObfuscate;

public class UploadUrl {

    private String url;

    @DontObfuscate
    public String getUrl() {
        return url;
    }

    @DontObfuscate
    public void setUrl(String url) {
        this.url = url;
    }
}
