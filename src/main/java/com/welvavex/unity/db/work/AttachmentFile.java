/*
 * Describes one row of the attachmentFile table: a stored attachment file plus three sync flags
 * that track its download, its upload and whether Unity has been notified. Every read and write
 * goes through the shared TABLE accessor, keyed by globalId. The filename column is converted on
 * the way in and out, so the database holds a root placeholder while the object holds an absolute
 * path. save() merges a new state with the stored row. The static finders pick rows for each sync
 * step by joining to the attachment table on fileGlobalId and requiring a COMPLETE attachment.
 */
package com.welvavex.unity.db.work;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvavex.common.Platform;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.db.config.sql.GenericWorkTable;
import com.welvavex.unity.util.MediaUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class AttachmentFile implements java.io.Serializable
{
	private static final long serialVersionUID = -73103331353351673L;

	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_DOC = "other";
	
	/**
	 * Shared accessor used by every query, update and delete here; rows are matched on globalId
	 * throughout.
	 */
	public static final GenericWorkTable<AttachmentFile> TABLE = new GenericWorkTable<>(AttachmentFile.class, "globalid DESC", "attachmentFile");
	
	@Column(id=true) private String globalId;
	@Column private String name;
	/**
	 * The custom getter and setter make the database column hold the placeholder form from
	 * getFilenameForDB, while this field always holds the absolute path.
	 */
	@Column(getter="getFilenameForDB", setter="setFilenameFromDB") private String filename;
	@Column(type = SqliteType.INTEGER) private long size;
	@Column private String contentType;
	@Column private String type;
	@JsonIgnore
	@Column(type = SqliteType.INTEGER, nullable=false) private AttachmentData.SyncStatus downloaded;
	/**
	 * Of the three sync flags, only this one is written to JSON, and it appears under the name
	 * syncStatus; downloaded and unityNotifiedStatus are excluded.
	 */
	@JsonProperty("syncStatus")
	@Column(type = SqliteType.INTEGER, nullable=false) private AttachmentData.SyncStatus uploaded;
	@JsonIgnore
	@Column(type = SqliteType.INTEGER, nullable=false) private AttachmentData.SyncStatus unityNotifiedStatus;
	
	public AttachmentFile() {
	}

	/**
	 * Cuts at the last dot, so "photo.v2.jpg" gives "photo.v2" and ".hidden" gives "". A name with
	 * no dot is returned whole, and a null argument throws NullPointerException.
	 */
	public static String getFileNameWithoutExtension(String fileName) {
		int pos = fileName.lastIndexOf(".");
		if (pos == -1) return fileName;
		else return fileName.substring(0, pos);
	}

	/**
	 * Takes the text after the last dot, so "photo.v2.jpg" gives "jpg" and "a." gives "". A name
	 * with no dot yields "".
	 */
	public static String getFileNameExtension(String fileName) {
		int pos = fileName.lastIndexOf(".");
		if (pos == -1) return "";
		else return fileName.substring(pos + 1);
	}

	public String getGlobalId() {
        return globalId;
    }

    public String getUnqualifiedName() {
        // A null globalId becomes "", giving "-name". Java string concatenation turns a null name
        // into "null", so globalId "abc" with a null name is sanitized as "abc-null".
        return  MediaUtils.sanitizeAttachmentFilename((globalId == null ? "" : globalId) + "-" + name);
    }

    public AttachmentFile setGlobalId(String globalId) {
        this.globalId = globalId;
        return this;
    }

    public String getName() {
        return name;
    }

    public AttachmentFile setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * This is evaluated once, when the class loads, so the State singleton must already be able to
     * supply the attachments directory before AttachmentFile is first used.
     */
    public static final String ABSOLUTE_PATH_ROOT = State.getInstance().getAttachmentsDir().getAbsolutePath();

    private static final String INTERNAL_DB_PREFIX = "__INTERNAL__";
    private static final String EXTERNAL_DB_PREFIX = "__EXTERNAL__";
    private static final String BACKSLASH_PLACEHOLDER = "__BACKSLASH_SLASH__";

    /**
     * Made to translate absolute path in to a relative path with replaced system root with INTERNAL or EXTERNAL placeholder
     */
    @JsonIgnore
    public String getFilenameForDB() {
    	return getFilenameForDB(getFilename());
    }

    /**
     * replaceFirst treats both of its arguments as a regular expression and replacement text,
     * where backslash is special, so backslashes are swapped for a placeholder first and restored
     * last. The internal root is tested before the external one. For example, on a non-Windows
     * system with internal root "/data/app/files", the path "/data/app/files/att/a.jpg" becomes
     * "__INTERNAL__/att/a.jpg". A null filename returns null.
     */
    private static String getFilenameForDB(String filename) {
    	if(filename != null) {
			String internalPrefix = Platform.getInstance().getInternalDocumentRoot().getAbsolutePath();
			String externalPrefix = Platform.getInstance().getExternalDocumentRoot().getAbsolutePath();

			filename = escapeBackslash(filename);
			internalPrefix = escapeBackslash(internalPrefix);
			externalPrefix = escapeBackslash(externalPrefix);

			String relative;
			if (filename.startsWith(internalPrefix)) {
				relative = filename.replaceFirst(internalPrefix, INTERNAL_DB_PREFIX);
			} else if (filename.startsWith(externalPrefix)) {
				relative = filename.replaceFirst(externalPrefix, EXTERNAL_DB_PREFIX);
			} else {
				LogUtils.w("filename didn't start with internal or external prefix, don't know how to convert this: " + filename);
				relative = filename;	//unknown root, keep the path unchanged
			}

			LogUtils.i("Converted to relative path: " + relative + " from " + filename);
			relative = unescapeBackslash(relative);
			return relative;
		} else {
			return null;
		}
	}

	/**
	 * Made to translate relative path from DB to an absolute path with replaced INTERNAL or EXTERNAL placeholder with absolute path of the same root.
	 */
	@JsonIgnore
	public void setFilenameFromDB(String filenameForDB) {
		// This reverses getFilenameForDB: "__INTERNAL__/att/a.jpg" becomes the current internal
		// root followed by "/att/a.jpg", so stored paths follow the root even if it moves between
		// runs. A null value clears the filename.
		if(filenameForDB != null) {

			String absolutePath;
			if (filenameForDB.startsWith(INTERNAL_DB_PREFIX)) {
				absolutePath = escapeBackslash(Platform.getInstance().getInternalDocumentRoot().getAbsolutePath());
				absolutePath = filenameForDB.replaceFirst(INTERNAL_DB_PREFIX, absolutePath);
				absolutePath = unescapeBackslash(absolutePath);
			} else if (filenameForDB.startsWith(EXTERNAL_DB_PREFIX)) {
				absolutePath = escapeBackslash(Platform.getInstance().getExternalDocumentRoot().getAbsolutePath());
				absolutePath = filenameForDB.replaceFirst(EXTERNAL_DB_PREFIX, absolutePath);
				absolutePath = unescapeBackslash(absolutePath);
			} else {
				//filename didn't start with internal or external prefix, resolve it against the attachments directory.
				LogUtils.w("Old data with no prefix, assume it is using attachments base dir: " + filenameForDB);
				// Values with no placeholder are appended directly, with no separator added, so
				// the stored value must begin with its own separator. iOS resolves against the
				// attachments directory; other platforms resolve against the attachments base
				// directory.
				if(Platform.getInstance().getPlatformName() == Platform.PlatformName.iOS) {
					absolutePath = State.getInstance().getAttachmentsDir().getAbsolutePath() + filenameForDB;
				} else {
                    absolutePath = State.getInstance().getAttachmentsBaseDir().getAbsolutePath() + filenameForDB;
				}
			}
			LogUtils.d("Converted from relative path: " + filenameForDB + " to " + absolutePath);

			setFilename(absolutePath);
		} else {
			setFilename(null);
		}
	}

	/**
	 * On Windows, replaces backslash characters in the path with a placeholder.
	 */
	private static String escapeBackslash(String s) {
		if (Platform.isWindows()) {
			return s.replace("\\", BACKSLASH_PLACEHOLDER);
		} else {
			return s;
		}
	}

	/**
	 * On Windows, turns the placeholder back into backslash characters.
	 */
	private static String unescapeBackslash(String s) {
		if (Platform.isWindows()) {
			return s.replace(BACKSLASH_PLACEHOLDER, "\\");
		} else {
			return s;
		}
	}

    public String getFilename() {
        return filename;
    }

    public AttachmentFile setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    public long getSize() {
        return size;
    }

    public AttachmentFile setSize(long size) {
        this.size = size;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public AttachmentFile setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String getType() {
        return type;
    }

    public AttachmentFile setType(String type) {
        this.type = type;
        return this;
    }

    public AttachmentData.SyncStatus getDownloaded() {
        return downloaded;
    }

    public AttachmentFile setDownloaded(AttachmentData.SyncStatus downloaded) {
        this.downloaded = downloaded;
        return this;
    }

    public AttachmentData.SyncStatus getUploaded() {
        return uploaded;
    }

    public AttachmentFile setUploaded(AttachmentData.SyncStatus uploaded) {
        this.uploaded = uploaded;
        return this;
    }

	public AttachmentData.SyncStatus getUnityNotifiedStatus() {
		return unityNotifiedStatus;
	}

	public AttachmentFile setUnityNotifiedStatus(AttachmentData.SyncStatus unityNotifiedStatus) {
		this.unityNotifiedStatus = unityNotifiedStatus;
		return this;
	}

	/**
	 * Inserts when no row has this globalId; otherwise overwrites the row. Before overwriting,
	 * each sync flag arriving as UNSYNCED over a stored value that is not UNSYNCED is raised to
	 * RESYNC_REQUIRED. For example, stored uploaded SYNCED plus incoming UNSYNCED is saved as
	 * RESYNC_REQUIRED, so the file is not treated as never sent.
	 */
	public void save() {
		AttachmentFile existingFile = AttachmentFile.findByGlobalId(globalId);

		//If an UNSYNCED is being added, make sure to corresponding synced statuses will get a RESYNC_REQUIRED status.
		//This assures the data will get re-sent out.
		if (existingFile == null) {
			//No existing file, insert the file to the table
			TABLE.insert(false, this);
		} else {
			if(unityNotifiedStatus == AttachmentData.SyncStatus.UNSYNCED && existingFile.unityNotifiedStatus != AttachmentData.SyncStatus.UNSYNCED){
				unityNotifiedStatus = AttachmentData.SyncStatus.RESYNC_REQUIRED;
			}
			if(uploaded == AttachmentData.SyncStatus.UNSYNCED && existingFile.uploaded != AttachmentData.SyncStatus.UNSYNCED){
				uploaded = AttachmentData.SyncStatus.RESYNC_REQUIRED;
			}
			if(downloaded == AttachmentData.SyncStatus.UNSYNCED && existingFile.downloaded != AttachmentData.SyncStatus.UNSYNCED){
				downloaded = AttachmentData.SyncStatus.RESYNC_REQUIRED;
			}

			//Update the existing data in the table
			TABLE.updateSingleItem(false, "globalId = ?", new String[]{globalId}, TABLE.setItem(this, true));
		}
	}

	/**
	 * Updates the record stored under the previous global id with the values of this item.
	 */
	public void updateCityworksAttachmentFile(String previousGlobalId) {
		// Matches on the old id, so the row can be rewritten with a new globalId. No existence
		// check is made, and the boolean result of the update is discarded.
		TABLE.updateSingleItem(false, "globalId = ?", new String[]{previousGlobalId}, TABLE.setItem(this, true));
	}

	public static AttachmentFile findByGlobalId(String globalId) {
		// save() takes a null result here to mean no row exists and an insert is needed.
		return TABLE.querySingleItem(false, "globalId = ?", new String[]{globalId});
	}

	public static AttachmentFile findByFilename(String filename) {
		// The path is first converted to its placeholder form, because that form is what the
		// filename column stores.
		String filenameForDb = getFilenameForDB(filename);
		return TABLE.querySingleItem(false, "filename = ?", new String[]{filenameForDb});
	}

	/**
	 * Picks files whose uploaded flag is not SYNCED and that are linked to a COMPLETE attachment
	 * whose downloaded value equals SYNCED. Statuses are bound as ordinal strings because the
	 * INTEGER columns store enum ordinals.
	 */
	public static List<AttachmentFile> findPendingUpload() {
		//Using subselect with bind parameters on the right side.
		return TABLE.query(
				"uploaded <> ?" +
				" AND exists (SELECT 1 FROM attachment WHERE fileGlobalId = globalId AND status = ? AND downloaded = ?)",
				new String[] {String.valueOf(AttachmentData.SyncStatus.SYNCED.ordinal()),
						BaseDomainItem.Status.COMPLETE.toString(), String.valueOf(AttachmentData.SyncStatus.SYNCED.ordinal())});
	}

	public static List<AttachmentFile> findUploadedPendingNotifyUnity() {
		// The five binds map in order: uploaded equals SYNCED; the file's unityNotifiedStatus is
		// not SYNCED; the linked attachment is COMPLETE, has downloaded SYNCED, and has a
		// unityNotifiedStatus other than UNSYNCED.
		return TABLE.query( "uploaded == ? AND unityNotifiedStatus <> ?" +
								" AND exists (" +
								"  SELECT 1 FROM attachment" +
								"  WHERE fileGlobalId = globalId" +
								"    AND status = ?" +
								"    AND downloaded = ?" +
								"    AND unityNotifiedStatus <> ?" +
								")",
						new String[] {String.valueOf(AttachmentData.SyncStatus.SYNCED.ordinal())
								, String.valueOf(AttachmentData.SyncStatus.SYNCED.ordinal())
								, BaseDomainItem.Status.COMPLETE.toString()
								, String.valueOf(AttachmentData.SyncStatus.SYNCED.ordinal())
								, String.valueOf(AttachmentData.SyncStatus.UNSYNCED.ordinal())
						});
	}

	/**
	 * Picks files that are not yet downloaded and are not marked DONT_AUTO_DOWNLOAD. Rows whose
	 * uploaded flag is UNSYNCED are excluded, so files still waiting to be sent are never queued
	 * for download.
	 */
	public static List<AttachmentFile> findPendingDownload() {
		//Using subselect with bind parameters on the right side.
		return TABLE.query("downloaded <> ? AND downloaded <> ?" +
								" AND uploaded <> ?" +
								" AND exists (SELECT 1 FROM attachment WHERE fileGlobalId = globalId AND status = ?)",
						new String[] {String.valueOf(AttachmentData.SyncStatus.SYNCED.ordinal())
								, String.valueOf(AttachmentData.SyncStatus.DONT_AUTO_DOWNLOAD.ordinal())
								, String.valueOf(AttachmentData.SyncStatus.UNSYNCED.ordinal()), BaseDomainItem.Status.COMPLETE.toString()});
	}

	/**
	 * An unknown id gives UNSYNCED. A matching size returns the stored downloaded flag. Any other
	 * size gives RESYNC_REQUIRED; for example, a stored size of 2048 against an incoming 4096 asks
	 * for a fresh download.
	 */
	public static AttachmentData.SyncStatus getExistingDownloadedStatus(String globalId, long size) {
		AttachmentFile attachmentFile = findByGlobalId(globalId);
		if(attachmentFile == null) 
		{
			return AttachmentData.SyncStatus.UNSYNCED;
		}
		else if (attachmentFile.getSize() == size) 
		{
			return attachmentFile.getDownloaded();
		}
		return AttachmentData.SyncStatus.RESYNC_REQUIRED;
	}

	/**
	 * Writes ordinals straight to the row without loading the object and without save()'s merge
	 * rules. A null newUploadStatus leaves the uploaded column unchanged; a null newSyncStatus
	 * throws NullPointerException. Returns the result of updateSingleItem.
	 */
	public static boolean updateUnitySyncStatus(String globalId, AttachmentData.SyncStatus newSyncStatus, AttachmentData.SyncStatus newUploadStatus) {

		String[] params = { globalId };
		ContentValues values = new ContentValues();

		values.put("unityNotifiedStatus", newSyncStatus.ordinal());
		if(newUploadStatus != null) {
		    values.put("uploaded", newUploadStatus.ordinal());
        }

		return TABLE.updateSingleItem(false, "globalId = ?", params, values);
	}

	public static boolean updateDownloadedStatus(String globalId, AttachmentData.SyncStatus newDownloadedStatus) {
		LogUtils.i("AttachmentFile.updateDownloadedStatus: "+globalId+" "+newDownloadedStatus.name());
		String[] params = { globalId };
		ContentValues values = new ContentValues();

		// The ordinal is put as text here, unlike the integer put in updateUnitySyncStatus.
		// SQLite's INTEGER affinity stores numeric text as a number, so both forms compare the
		// same in the queries above.
		values.put("downloaded", String.valueOf(newDownloadedStatus.ordinal()));
		return TABLE.updateSingleItem(false, "globalId = ?", params, values);
	}

	public static int deleteAbandoned() {
		// Removes file rows that no attachment row references through fileGlobalId. Returns the
		// count that TABLE.delete reports.
		return TABLE.delete("NOT EXISTS (SELECT 1 FROM attachment WHERE fileGlobalId = globalId)", null);
	}

	/**
	 * If the current status is SYNCED (meaning up to date), change it to RESYNC_REQUIRED.
	 */
	public void setModified() {
		// Only SYNCED is raised; UNSYNCED and RESYNC_REQUIRED are kept as they are. The downloaded
		// flag is left alone, because a local change does not require a new download.
		if (this.unityNotifiedStatus == AttachmentData.SyncStatus.SYNCED)
			this.unityNotifiedStatus = AttachmentData.SyncStatus.RESYNC_REQUIRED;

		if (this.uploaded == AttachmentData.SyncStatus.SYNCED)
			this.uploaded = AttachmentData.SyncStatus.RESYNC_REQUIRED;
	}

	public static void setModified(File file) {
		// Finds the row by absolute path. If no row matches, the call does nothing. The size is
		// refreshed from the file on disk before saving, and any exception from save() is logged
		// rather than rethrown.
		AttachmentFile attachmentFile = AttachmentFile.findByFilename(file.getAbsolutePath());
		if(attachmentFile != null) {
			try {
				attachmentFile.setModified();
				attachmentFile.setSize(file.length());
				attachmentFile.save();
			} catch (Exception e) {
				LogUtils.e("AttachmentFile.setModified() Saving Attachment File failed due to Exception", e);
			}
		}
	}

	@Override
	public String toString() {
		// Lists every column field, with sync flags shown by enum name.
		return "AttachmentFile{" +
				"globalId='" + globalId + '\'' +
				", name='" + name + '\'' +
				", filename='" + filename + '\'' +
				", size=" + size +
				", contentType='" + contentType + '\'' +
				", type='" + type + '\'' +
				", downloaded=" + downloaded +
				", uploaded=" + uploaded +
				", unityNotifiedStatus=" + unityNotifiedStatus +
				'}';
	}
}
