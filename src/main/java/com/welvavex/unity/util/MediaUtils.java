package com.welvavex.unity.util;

import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseDateUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.PhotoAttachmentInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Utility class for Media files.
 *
 */
public class MediaUtils {

    /**
     * Read once at class load. getRelativePathForAttachments reads the directory from State on
     * every call instead.
     */
    private static final File ATTACHMENTS_DIR = State.getInstance().getAttachmentsDir();
    private final static String Attachment_Dir_Name = "attachments";

    /**
     *  Replace invalid characters in filenames.
     */
    public static String sanitizeAttachmentFilename(String filename) {
        // Every character except ASCII letters, digits, '.', '_' and '-' becomes '_'. For example,
        // "my photo#1.jpg" becomes "my_photo_1.jpg".
        return filename.replaceAll("[^a-zA-Z0-9._-]","_");
    }

    /**
     *  Generates a unique filename given an extension and the form attribute id and a prefix
     *  based on the file type.
     */
    public static File newAttachmentFilename(String type, String extension, Long attributeId) {
        // Makes sure the directory exists before the name is handed out. No file is created.
        ATTACHMENTS_DIR.mkdirs();

        // Types other than "photo" and "video" get "DOC_". type must not be null, because
        // switching on a null String throws NullPointerException.
        String prefix = "DOC_";

        switch (type) {
            case "photo": prefix = "IMG_"; break;
            case "video": prefix = "VID_"; break;
        }

        StringBuilder sb = new StringBuilder(prefix);
        // With attributeId 42 and extension "jpg" the name is "IMG_42_<timestamp>.jpg". Without an
        // id it is "IMG_<timestamp>.jpg". Names stay distinct only as far as the timestamp
        // differs.
        if(attributeId != null) {
            sb.append(attributeId).append("_");
        }

        sb.append(BaseDateUtils.formatTimestamp());

        // A null extension yields a name with no dot.
        if(extension != null) {
            sb.append(".").append(extension);
        }

        return new File(ATTACHMENTS_DIR, sb.toString());
    }

    /**
     * Generates a unique filename given an extension and the form attribute id. The filename will have
     * a prefix of IMG_.
     */
    public static File newPhotoFilename(String extension, Long attributeId) {
        ATTACHMENTS_DIR.mkdirs();

        // Same layout as newAttachmentFilename with type "photo".
        StringBuilder sb = new StringBuilder("IMG_");
        if(attributeId != null) {
            sb.append(attributeId).append("_");
        }

        sb.append(BaseDateUtils.formatTimestamp());

        if(extension != null) {
            sb.append(".").append(extension);
        }

        return new File(ATTACHMENTS_DIR, sb.toString());
    }

    /**
     * Generates a unique filename given an extension and the form attribute id. The filename will have
     * a prefix of VID_.
     */
    public static File newVideoFilename(String extension, Long attributeId) {
        ATTACHMENTS_DIR.mkdirs();

        StringBuilder sb = new StringBuilder("VID_");
        if(attributeId != null) {
            sb.append(attributeId).append("_");
        }

        sb.append(BaseDateUtils.formatTimestamp());

        if(extension != null) {
            sb.append(".").append(extension);
        }

        return new File(ATTACHMENTS_DIR, sb.toString());
    }

    /**
     * Generates a unique filename given an extension and the form attribute id. The filename will have
     * a prefix of sig_.
     */
    public static File newSignatureFilename(String extension, Long attributeId) {
        ATTACHMENTS_DIR.mkdirs();

        // This prefix is lowercase, unlike the other types.
        StringBuilder sb = new StringBuilder("sig_");
        if(attributeId != null) {
            sb.append(attributeId).append("_");
        }

        sb.append(BaseDateUtils.formatTimestamp());

        if(extension != null) {
            sb.append(".").append(extension);
        }

        return new File(ATTACHMENTS_DIR, sb.toString());
    }

    /**
     *  Get the relative path for the resource sent in the parameter. 
     *  Take the substring of filename obtained from the PhotoAttachmentInfo
     *  starting from the attachmentDir position and append it to the AttachmentDir.
     */
    public static String getRelativePathForAttachments(PhotoAttachmentInfo attachmentInfo) {
        String filename = attachmentInfo.getAttachmentData()
        .getAttachmentFile().getFilename();

        // Finds the first "attachments" anywhere in the path. If it is absent, the index is -1 and
        // -1 + 11 = 10, so the first 10 characters are dropped.
        int attachmentDirIndex =  filename.indexOf(Attachment_Dir_Name);
        String file = filename.substring(attachmentDirIndex
                + Attachment_Dir_Name.length());

        // The remainder starts just after "attachments", e.g. "/IMG_1.jpg", and is appended to the
        // current attachments directory.
        file = State.getInstance().getAttachmentsDir() + file;
        return file;
    }

    /**
     *  Get the content type of a local attachment file
     */
    public static String getContentTypeForAttachment(File file) {
        // Yields "" when the file can't be opened, and null when getContentType() reports an
        // unknown type.
        String contentType = "";
        try {
            final URL url = file.toURI().toURL();
            final URLConnection uc = url.openConnection();
            contentType = uc.getContentType();
            try {
                uc.getInputStream().close();
            } catch (IOException ignored) {
                // Nothing was opened for this file.
            }
        } catch (IOException e) {
            LogUtils.e("Couldn't get the content type for the file: " + file , e);
        }
        return contentType;
    }

    /**
     * Returns the attachment type (other, photo, video) of the specified File object
     */
    public static String getAttachmentType(File file) {
        String contentType = MediaUtils.getContentTypeForAttachment(file);

        String attachmentType = "other";
        // The null check is needed because getContentTypeForAttachment can return null.
        if (contentType != null && !TextUtils.isEmpty(contentType))
        {
            if (contentType.startsWith("video/"))
            {
                attachmentType = "video";
            }
            else if (contentType.startsWith("image/"))
            {
                attachmentType = "photo";
            }
        }

        return attachmentType;
    }
}
