/*
 * Attachment limits for a form definition: a total size, plus photo, video and other sub-configs,
 * looked up by form definition id with a default as fallback. The static checks resolve the config
 * again on each call through getAttachmentConfigValues, map the type string "photo", "video" or
 * "other" to a sub-config, and convert byte counts to MB by dividing by 1024 twice before
 * comparing them with the limit. A sentinel value means no limit. canAddAttachment and
 * canSaveAttachment return an AttachmentValidationResult whose dialog the caller shows, while
 * validateTotalAttachmentSize shows its dialog itself. Parse errors fall back to a new instance
 * holding the field defaults.
 */
package com.welvavex.unity.json.config;

import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.PhotoAttachmentInfo;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.util.FormDefinitionUtil;
import com.welvavex.util.android.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AttachmentConfig {
    /**
     * Count sentinel: a maxNumber of -1 disables the count check in canAddAttachment.
     */
    public static final long NOT_SET = -1;
    /**
     * Size sentinel: a limit of 0 disables the size checks.
     */
    public static final float SIZE_NOT_SET = 0L;
    /**
     * Auto-download sentinel: -1 means attachments download without a size restriction.
     */
    public static final float AUTO_DOWNLOAD_NOT_SET = -1L;

    public static final String REPORT_ATTACHMENT_DESCRIPTION = "REPORT";

    /**
     * sum total size of all attachments that can be added in an event
     * 0    - unlimited
     * value - size in MB
     * */
    private float maxTotalSizeMB = 0;
    /**
     * The sub-configs start as default instances, so JSON that omits photo, video or other still
     * yields usable sub-configs.
     */
    private PhotoAttachmentConfig photo = new PhotoAttachmentConfig();
    private VideoAttachmentConfig video = new VideoAttachmentConfig();
    private AttachmentSubConfig other = new AttachmentSubConfig();

    /**
     * The form definition's parsed config wins; when getFormDefinition returns null or the
     * definition has no parsed config, the default config is used.
     */
    public static AttachmentConfig getAttachmentConfigValues(long formDefinitionId) {
        FormDefinitionData defaultFormDefinition = ConfigData.getFormDefinition(formDefinitionId);
        if (defaultFormDefinition != null) {
            AttachmentConfig attachmentConfig = defaultFormDefinition.getParsedAttachmentConfig();
            if (attachmentConfig != null) {
                return attachmentConfig;
            }
        }
        return getDefaultAttachmentConfig();
    }

    private static AttachmentConfig getDefaultAttachmentConfig() {
        //if there is a local override, then get it from the global parameter table
        //otherwise fall through and get the embedded attachment config
        AttachmentConfig defaultConfig;
        // The override is read per current user, and a malformed override still goes through
        // fromString, which gives a config holding the field defaults rather than falling back to
        // the embedded one.
        String defaultAttachmentConfigOverride = State.getGlobalParameter("DEFAULT_ATTACHMENT_CONFIG", State.getInstance().getCurrentUserId());
        if (defaultAttachmentConfigOverride != null) {
            defaultConfig = fromString(defaultAttachmentConfigOverride);
        } else {
            defaultConfig = BaseUiUtils.getInstance()._getEmbeddedAttachmentConfig();
        }
        return defaultConfig;
    }

    /**
     * A limit of 0 skips reading any file sizes; otherwise the attachment file lengths are summed,
     * e.g. 12,582,912 bytes is 12 MB, which against a limit of 10 shows the warning and returns
     * false.
     */
    public static boolean validateTotalAttachmentSize(FeatureDetail featureDetail){
        long formDefinitionID = FormDefinitionUtil.getFormDefinitionId(featureDetail);
        float maxTotalSizeMB = AttachmentConfig.getAttachmentConfigValues(formDefinitionID).getMaxTotalSizeMB();
        if(maxTotalSizeMB != 0){
            long totalAttachmentSize = AttachmentConfig.getAttachmentFileSize(featureDetail);
            float totalSizeMB = totalAttachmentSize / 1024f / 1024f;
            if (totalSizeMB > maxTotalSizeMB){
                String maxTotatlSizeWarningMessageTitle = Platform.getInstance().getString(R.string.maxTotalSizeWarningMessageTitle);
                String maxTotatlSizeWarningMessage = Platform.getInstance().getString(R.string.maxTotalSizeWarningMessage, maxTotalSizeMB);
                BaseUiUtils.getInstance().show(new DialogArgs(maxTotatlSizeWarningMessageTitle, maxTotatlSizeWarningMessage));
                return false;
            }
        }
        return true;
    }

    /**
     * A null attachment collection counts as 0 bytes; each file adds its File.length, which is 0
     * for a file that does not exist.
     */
    private static long getAttachmentFileSize(FeatureDetail featureDetail){
        long totalAttachmentsSize = 0;

        Collection<PhotoAttachmentInfo> attachmentList = featureDetail.getAttachments();
        if(attachmentList != null) {
            for (PhotoAttachmentInfo photoInfo : attachmentList) {
                File attachmentFile = photoInfo.getFile();
                totalAttachmentsSize += attachmentFile.length();
            }
        }

        return totalAttachmentsSize;
    }

    /**
     * The constructor tags any dialog it is given and marks it as an error, so every non-null
     * dialog held here is an error dialog.
     */
    public static class AttachmentValidationResult {
        private boolean isSuccess = true;
        private DialogArgs alertDialog = null;

        public AttachmentValidationResult(boolean isSuccess, DialogArgs alertDialog){
            this.isSuccess = isSuccess;
            this.alertDialog = alertDialog;
            if(alertDialog != null){
                this.alertDialog.setTag("DIALOG_TAG_ATTACHMENT_ERROR");
                this.alertDialog.setError(true);
            }
        }

        public boolean isSuccess() {
            return this.isSuccess;
        }

        public DialogArgs getAlertDialog() {
            return this.alertDialog;
        }
    }

    /**
     * An unknown type leaves maxNumbers at -1, which means no limit.
     */
    public static AttachmentValidationResult canAddAttachment(String type, long formDefinitionId, FeatureDetail featureDetail){
        boolean isSuccess = true;
        DialogArgs alertDialog = null;

        long maxNumbers = -1;
        switch(type){
            case "photo":
                maxNumbers = AttachmentConfig.getAttachmentConfigValues(formDefinitionId).getPhoto().getMaxNumber();
                break;
            case "video":
                maxNumbers = AttachmentConfig.getAttachmentConfigValues(formDefinitionId).getVideo().getMaxNumber();
                break;
            case "other":
                maxNumbers = AttachmentConfig.getAttachmentConfigValues(formDefinitionId).getOther().getMaxNumber();
                break;
            default:
                //do nothing
                break;
        }

        List<PhotoAttachmentInfo> attachments = featureDetail.getAttachments(type);
        // Uses >= because the new attachment is not yet counted: with a limit of 3 and 3 already
        // present, a fourth is refused.
        if(maxNumbers != -1 && attachments.size() >= maxNumbers){
            isSuccess = false;
            alertDialog = BaseUiUtils.getInstance().getWarningDialogForAttachmentsNumber();
        }

        return new AttachmentValidationResult(isSuccess, alertDialog);
    }

    /**
     * Checks one attachment's size; an unknown type leaves maxSize at 0, which means unlimited.
     */
    public static AttachmentValidationResult canSaveAttachment(String type, long formDefinitionId, long attachmentSize){
        boolean isSuccess = true;
        DialogArgs alertDialog = null;

        float maxSize = 0;
        float attachmentSizeMB = attachmentSize / 1024f / 1024f;
        switch(type){
            case "photo":
                maxSize = AttachmentConfig.getAttachmentConfigValues(formDefinitionId).getPhoto().getMaxSizeMB();
                break;
            case "video":
                maxSize = AttachmentConfig.getAttachmentConfigValues(formDefinitionId).getVideo().getMaxSizeMB();
                break;
            case "other":
                maxSize = AttachmentConfig.getAttachmentConfigValues(formDefinitionId).getOther().getMaxSizeMB();
                break;
            default:
                //do nothing
                break;
        }

        // The comparison is strict, so a file of exactly the limit passes; 5,242,880 bytes is 5
        // MB, which fails against a limit of 4.
        if(maxSize != 0 && attachmentSizeMB > maxSize){
            isSuccess = false;
            alertDialog = BaseUiUtils.getInstance().getWarningDialogForAttachmentsSize(maxSize);
        }

        return new AttachmentValidationResult(isSuccess, alertDialog);
    }

    /**
     * Unlike the static helpers, this reads this instance's video config and converts minutes to
     * seconds, e.g. 2 becomes 120.0.
     */
    public double getMaxDurationForVideos() {
        long maxDuration = video.getDurationMinutes();
        return TimeUnit.MINUTES.toSeconds(maxDuration);
    }

    public static int getResolutionForPhotos(long formDefinitionId) {
        // Converting Long to integer
        return (int) AttachmentConfig.getAttachmentConfigValues(formDefinitionId).getPhoto().getResolution();
    }

    public static double getQualityForPhotos(long formDefinitionId) {
        float quality = AttachmentConfig.getAttachmentConfigValues(formDefinitionId).getPhoto().getQuality();
        // A quality of 0 is treated as unset and mapped to full quality 1.0; any other value is
        // returned unchanged.
        if(quality == 0) {
            return 1d;  // value between 0 and 1
        } else {
            return quality;
        }
    }

    public static boolean autoDownloadAttachment(String type, long formDefinitionId, long attachmentSize) {
        boolean canAutoDownload = true;

        float maxAutoDownloadSize = getAutoDownloadMaxSizeMB(type, formDefinitionId);
        float attachmentSizeMB = attachmentSize / 1024f / 1024f;

        // A limit of -1, including the value returned for an unknown type, always allows
        // auto-download; a 30 MB file against a limit of 20 does not download.
        if(maxAutoDownloadSize != -1 && attachmentSizeMB > maxAutoDownloadSize){
            canAutoDownload = false;
        }
        return canAutoDownload;
    }

    /**
     * Returns -1 for a type other than "photo", "video" or "other".
     */
    public static float getAutoDownloadMaxSizeMB(String type, long formDefinitionId) {
        float maxAutoDownloadSiize = -1;
        switch(type){
            case "photo":
                maxAutoDownloadSiize = AttachmentConfig.getAttachmentConfigValues(formDefinitionId).getPhoto().getAutoDownloadMaxSizeMB();
                break;
            case "video":
                maxAutoDownloadSiize = AttachmentConfig.getAttachmentConfigValues(formDefinitionId).getVideo().getAutoDownloadMaxSizeMB();
                break;
            case "other":
                maxAutoDownloadSiize = AttachmentConfig.getAttachmentConfigValues(formDefinitionId).getOther().getAutoDownloadMaxSizeMB();
                break;
            default:
                //do nothing
                break;
        }
        return maxAutoDownloadSiize;
    }

    /**
     * Never returns null on a parse error: it logs the input and returns a new instance holding
     * the field defaults, so getDefaultAttachmentConfig always gets an object from this path.
     */
    public static AttachmentConfig fromString(String value) {
        AttachmentConfig config;
        try {
            config = JsonUtils.getSharedObjectMapper().readValue(value, AttachmentConfig.class);
        } catch (IOException e) {
            LogUtils.e("Error parsing provided attachment config: " + value, e);
            config = new AttachmentConfig();
        }
        return config;
    }

    /**
     * Stream counterpart of fromString with the same fallback to a new instance holding the field
     * defaults; its log message refers to the embedded file.
     */
    public static AttachmentConfig fromStream(InputStream value) {
        AttachmentConfig config;
        try {
            config = JsonUtils.getSharedObjectMapper().readValue(value, AttachmentConfig.class);
        } catch (IOException e) {
            LogUtils.e("Error parsing embedded attachment config file.", e);
            config = new AttachmentConfig();
        }
        return config;
    }

    public float getMaxTotalSizeMB() {
        return maxTotalSizeMB;
    }

    public void setMaxTotalSizeMB(float maxTotalSizeMB) {
        this.maxTotalSizeMB = maxTotalSizeMB;
    }

    public PhotoAttachmentConfig getPhoto() {
        return photo;
    }

    public void setPhoto(PhotoAttachmentConfig photo) {
        this.photo = photo;
    }

    public VideoAttachmentConfig getVideo() {
        return video;
    }

    public void setVideo(VideoAttachmentConfig video) {
        this.video = video;
    }

    public AttachmentSubConfig getOther() {
        return other;
    }

    public void setOther(AttachmentSubConfig other) {
        this.other = other;
    }
}
