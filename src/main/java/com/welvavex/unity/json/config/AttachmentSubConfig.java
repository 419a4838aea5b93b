package com.welvavex.unity.json.config;

import java.io.Serializable;

/**
 * Per-type limits shared by photo, video and other. The defaults use the sentinel constants from
 * AttachmentConfig.
 */
public class AttachmentSubConfig implements Serializable {

    private static final long serialVersionUID = 4049090502817658581L;
    /**
     * -1   - no limit on the number of attachments
     * value - max number of attachments that are allowed
     * */
    private long maxNumber = AttachmentConfig.NOT_SET;

    /**
     * 0    - attachments can be of unlimited size
     * value - max size of the attachment in MB
     * */
    private float maxSizeMB = AttachmentConfig.SIZE_NOT_SET;

    /**
     * -1  - auto download attachments without size restriction
     * value - max size of the attachment in MB, attachments larger than this will not be auto downloaded
     * */
    private float autoDownloadMaxSizeMB = AttachmentConfig.SIZE_NOT_SET;
    /**
     * Compared with >= against the current count before adding, so 0 blocks every new attachment
     * of this type.
     */
    public long getMaxNumber() {
        return maxNumber;
    }
    public void setMaxNumber(long maxNumber) {
        this.maxNumber = maxNumber;
    }
    /**
     * 0 disables the per-file size check in canSaveAttachment.
     */
    public float getMaxSizeMB() {
        return maxSizeMB;
    }
    public void setMaxSizeMB(float maxSizeMB) {
        this.maxSizeMB = maxSizeMB;
    }
    public float getAutoDownloadMaxSizeMB() {
        return autoDownloadMaxSizeMB;
    }
    public void setAutoDownloadMaxSizeMB(float autoDownloadMaxSizeMB) {
        this.autoDownloadMaxSizeMB = autoDownloadMaxSizeMB;
    }
}
