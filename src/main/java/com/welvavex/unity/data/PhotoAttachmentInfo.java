/*
 * Pairs a photo file with an AttachmentData record. The record is either built from the file
 * itself or taken as given, with the File rebuilt from its filename. Equality, hashing and the
 * string form all go by the file alone. So two instances with the same path but different
 * attachment data are equal and collide in sets and maps.
 */
package com.welvavex.unity.data;

import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.util.MediaUtils;

import java.io.File;
import java.io.Serializable;

/**
 * Holds a photo file together with its attachment data.
 */
public class PhotoAttachmentInfo implements Serializable
{
    private static final long serialVersionUID = -1L;
    private final AttachmentData attachmentData;
    private File file;
    public String label = "";

    public PhotoAttachmentInfo(File file)
    {
        if (file == null)
        {
            throw new IllegalArgumentException("File must be provided");
        }

        this.file = file;
        // Metadata is read from the file when the object is built (name, content type, length and
        // absolute path), and the record starts as UNSYNCED.
        attachmentData = new AttachmentData(Long.MIN_VALUE,
                null,
                Long.MIN_VALUE,
                file.getName(),
                MediaUtils.getContentTypeForAttachment(file),
                file.length(),
                file.getAbsolutePath(),
                null, AttachmentData.SyncStatus.UNSYNCED);
    }

    public PhotoAttachmentInfo(AttachmentData attachmentData) {
    	// A null record, or a record with no filename, is rejected the same way as a missing file,
    	// so file is never null after construction.
    	if (attachmentData != null && attachmentData.getFilename() != null) {
    		file = new File(attachmentData.getFilename());
    		this.attachmentData = attachmentData;
    	} else {
            throw new IllegalArgumentException("File must be provided");
    	}
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }

        PhotoAttachmentInfo that = (PhotoAttachmentInfo) o;

        return file.equals(that.file);
    }

    @Override
    public int hashCode()
    {
        return file.hashCode();
    }

    @Override
    public String toString()
    {
        return String.valueOf(file);
    }

    public File getFile()
    {
        return file;
    }

	public AttachmentData getAttachmentData() {
		return attachmentData;
	}
}
