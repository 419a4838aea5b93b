/*
 * Stores one row of the attachment table, which links a form or work item to a binary file. The
 * unique key is formId, id and status, so a DRAFT row and a COMPLETE row can share formId and id.
 * Name, size, filename, type, content type, and upload and download state live on an
 * AttachmentFile found through fileGlobalId, and several rows can share it. Rows are built either
 * from a server listing or from a locally captured file. insert and update save the AttachmentFile
 * before writing the row. Static finders and deleters build SQL selections over TABLE, and every
 * delete runs in a transaction that also removes abandoned files.
 */
package com.welvavex.unity.db.work;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.PhotoAttachmentInfo;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.config.sql.GenericWorkTable;
import com.welvavex.unity.db.work.sql.FormTable;
import com.welvavex.unity.json.config.AttachmentConfig;
import com.welvavex.unity.json.work.AvailableAttachmentJson;
import com.welvavex.unity.model.work.Sequence;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.util.Tuple;
import com.welvavex.util.android.ws.AttachmentDownloadTask;
import com.welvavex.util.android.ws.CityworksAttachmentDownloadTask;
import com.welvavex.util.android.ws.TelogAttachmentDownloadTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Use for all attachments, however stores common meta data in {@link AttachmentFile}.
 */
@Table(key = "CONSTRAINT uAttachmentFormIdIdStatus UNIQUE (formId, id, status)")
public class AttachmentData implements Serializable {
	private static final long serialVersionUID = -1L;

	/**
	 * Local id, and part of the unique key together with formId and status. setOnUpdate=false
	 * keeps it out of update values, and it is never written to JSON.
	 */
	@JsonIgnore
	@Column(type=SqliteType.INTEGER, nullable=false, setOnUpdate=false, name="id")
	private long id;

	/**
	 * Remains null until updateServerId succeeds. It is checked with the id through assertIds
	 * wherever it is assigned.
	 */
	@JsonIgnore
	@Column(type=SqliteType.INTEGER, setOnUpdate=false, name="serverId")
	private Long serverId;

	/**
	 * The id of the owning form or work order row. It is read from incoming JSON but never written
	 * out (WRITE_ONLY).
	 */
	@Column(type=SqliteType.INTEGER, nullable=false, name="formId")
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private long formId;

	/**
	 * The status of the form, either draft or complete.
	 */
	@JsonIgnore
	@Column(name="status", nullable=false)
	private BaseDomainItem.Status status;

	/**
	 * The attachment description.
	 */
	@Column
	private String description;

	/**
	 * Not a column. getAttachmentFile loads it lazily from fileGlobalId, and rows with the same
	 * global id resolve to the same stored file.
	 */
	@JsonIgnore
	private AttachmentFile attachmentFile;

	/**
	 * Stored and exchanged by ordinal: UNSYNCED 0, RESYNC_REQUIRED 1, SYNCED 2, DONT_AUTO_DOWNLOAD
	 * 3, DOWNLOADING 4. Reordering these constants changes the meaning of values already stored
	 * and of the syncStatus sent to the server.
	 */
	public static enum SyncStatus {
		/**
		 * There are local modifications which have not been uploaded, or the binary
		 * content has yet to be created by user.
		 */
		UNSYNCED,

		/**
		 * The attachment has been updated server side, but was previously uploaded, so
		 * client local copy may be newer and therefore should not be overwritten by server.
		 */
		RESYNC_REQUIRED,

		/**
		 * The attachment data and binary content has been synced up / down, and is the same at both
		 * ends.
		 */
		SYNCED,

		/**
		 * The attachment must not automatically be downloaded, but it is available for download.
		 */
		DONT_AUTO_DOWNLOAD,

		/**
		 * The attachment is being downloaded.
		 */
		DOWNLOADING

	}

	/**
	 * Whether Unity has been notified of this attachment.
	 */
	@JsonIgnore
	@Column(type=SqliteType.INTEGER, name="unityNotifiedStatus", nullable=false)
	private SyncStatus unityNotifiedStatus;

	/**
	 * Global id of the related {@link AttachmentFile}.
	 */
	@Column(nullable=false)
	@JsonProperty("globalId")
	private String fileGlobalId;

	/**
	 * false marks a soft delete (see markForDelete). Finders filter on active = 1 or active = 0
	 * with SQLite's integer form of this boolean.
	 */
	@Column(type=SqliteType.INTEGER)
	@JsonIgnore
	private boolean active;

	/**
	 * Compared with the STORAGE_TYPE global parameter in isAmazonS3Storage.
	 */
	private static final String AMAZON_S3_STORAGE_TYPE = "2";

	/**
	 * Computed by getAttachmentType from the content type prefix and never stored. FILE is the
	 * fallback.
	 */
	public static enum AttachmentType {PHOTO, VIDEO, AUDIO, DOCUMENT, SPREADSHEET, PRESENTATION, PDF, ARCHIVE, FILE}

	/**
	 * Every finder, update and delete here goes through this table helper. Its default ordering is
	 * id DESC.
	 */
	public static final GenericWorkTable<AttachmentData> TABLE = new GenericWorkTable<AttachmentData>(AttachmentData.class, "id DESC",
		"attachment");

	private static final String ID = "id";
	public static final String FORM_ID = "formId";
	private static final String STATUS = "status";

	private static final String SERVER_ID = "serverId";
	private static final String UNITY_NOTIFIED_STATUS = "unityNotifiedStatus";

	/**
	 * Scratch values used only while computing a filename. They are not columns.
	 */
	private String unqualifiedName;
	private File attachmentsBaseDir;

	public AttachmentData() {
	}

	/**
	 * Create server based attachment data
	 */
	public AttachmentData(AvailableAttachmentJson response) {
		// The local id comes from the sequence. serverId stays null, so this row counts as not yet
		// confirmed locally, even though the file already exists server side.
		this.id = Sequence.getNextVal();
		this.serverId = null; // This is a server side attachment, but we will not use this internal id.
		AbstractIdentityModel.assertIds(id, serverId);
		this.formId = response.getRelatedInternalAndroidId();
		this.status = BaseDomainItem.Status.COMPLETE;
		this.setUnityNotifiedStatus(SyncStatus.SYNCED); // it lives server side
		// The description column is immediately replaced at the setDescription call below, which
		// may set it to null if the response has none.
		this.description = ""; // Nullable, like the column.
		this.active = true;
		this.fileGlobalId = response.getGlobalId();

		this.setDescription(response.getDescription());

		// A file already known under this global id is reused as is, so several forms share one
		// local binary. Only a previously unseen global id takes name, size and type from the
		// response.
		this.attachmentFile = AttachmentFile.findByGlobalId(response.getGlobalId());
		if (attachmentFile == null) {
			// This is a new file
			this.attachmentFile = new AttachmentFile();
			getAttachmentFile().setName(response.getName().trim());
			getAttachmentFile().setSize(response.getSize());
			getAttachmentFile().setGlobalId(response.getGlobalId());
			// The name is read back from the new AttachmentFile after its name and global id are
			// set. attachmentPath then places it as a single entry under the attachments
			// directory.
			unqualifiedName = this.attachmentFile.getUnqualifiedName();
			attachmentsBaseDir = State.getInstance().getAttachmentsDir();
			getAttachmentFile().setFilename(attachmentPath(attachmentsBaseDir, unqualifiedName));
			// When the response has no content type, the file type is left unset here and no
			// auto-download rule is applied further down.
			if (response.getContentType() != null) {
				if (response.getContentType().startsWith("image/")) {
					getAttachmentFile().setType("photo");
				} else if (response.getContentType().startsWith("video/")) {
					getAttachmentFile().setType("video");
				} else {
					getAttachmentFile().setType("other");
				}
			}
			getAttachmentFile().setUnityNotifiedStatus(SyncStatus.SYNCED); // it's on the server!
			getAttachmentFile().setContentType(response.getContentType());

			// The server sends the upload state as an ordinal. For example, 2 maps to SYNCED and 1
			// to RESYNC_REQUIRED. Every other value, including 3 and 4, is treated as UNSYNCED.
			int responseSyncStatus = response.getSyncStatus();
			if (responseSyncStatus == SyncStatus.SYNCED.ordinal()) {
				setUploaded(SyncStatus.SYNCED);
			} else if (responseSyncStatus == SyncStatus.RESYNC_REQUIRED.ordinal()) {
				setUploaded(SyncStatus.RESYNC_REQUIRED);
			} else {
				setUploaded(SyncStatus.UNSYNCED);
			}
			// The binary starts as not downloaded, so it will be fetched. It is demoted to
			// DONT_AUTO_DOWNLOAD when AttachmentConfig rejects that type, form definition and
			// size.
			setDownloaded(SyncStatus.UNSYNCED);

			// See whether we want to auto download.
			if (response.getContentType() != null) {
				if (response.getContentType().startsWith("image/")) {
					if (!AttachmentConfig.autoDownloadAttachment("photo", response.getRelatedFormDefinitionId(), response.getSize())) {
						setDownloaded(SyncStatus.DONT_AUTO_DOWNLOAD);
					}
				} else if (response.getContentType().startsWith("video/")) {
					if (!AttachmentConfig.autoDownloadAttachment("video", response.getRelatedFormDefinitionId(), response.getSize())) {
						setDownloaded(SyncStatus.DONT_AUTO_DOWNLOAD);
					}
				} else {
					if (!AttachmentConfig.autoDownloadAttachment("other", response.getRelatedFormDefinitionId(), response.getSize())) {
						setDownloaded(SyncStatus.DONT_AUTO_DOWNLOAD);
					}
				}
			}
		} else {
			// For a file already known locally, only a size difference is acted on. A copy that is
			// downloaded and unchanged locally (uploaded SYNCED) is flagged for re-download. A
			// local change or a never-uploaded copy is kept and only logged. Nothing is saved
			// here, so the caller must persist the file.
			if (!(attachmentFile.getSize() == response.getSize())) {
				if (attachmentFile.getDownloaded() == SyncStatus.SYNCED) {
					switch(attachmentFile.getUploaded()) {
						case SYNCED:
							attachmentFile.setDownloaded(SyncStatus.RESYNC_REQUIRED);
							break;
						case RESYNC_REQUIRED:
							//  Attachment Conflict!  Our change trumps servers change.
							LogUtils.i("Client has local changes to attachment, we won't download attachment " +
								"form server and overwrite our local changes: " + attachmentFile);
							break;
						case UNSYNCED:
							LogUtils.w("Client local copy of file which was never uploaded, but server is " +
								"providing us with new copy of same file!?!" + attachmentFile);
							break;
					}
				}
			}
		}

	}

	/**
	 * Create client attachment data.
	 */
	public AttachmentData(long id, Long serverId, long formId, String name, String contentType, long size, String filename, BaseDomainItem.Status status, SyncStatus unityNotifiedStatus) {
		// The caller supplies the id. The row counts as active only when a name is given.
		this.id = id;
		this.serverId = serverId;
		AbstractIdentityModel.assertIds(id, serverId);
		this.formId = formId;
		this.status = status;
		this.setUnityNotifiedStatus(unityNotifiedStatus);
		description = "";
		this.active = name != null;

		// When a stored file already has this filename, the row adopts that file's global id and
		// ignores the name, size and contentType arguments. Otherwise fileGlobalId is still null
		// at this point, so getAttachmentFile creates a fresh unsaved AttachmentFile.
		this.attachmentFile = AttachmentFile.findByFilename(filename);
		if (attachmentFile == null) {
			// This is a new file
			getAttachmentFile().setName(name != null ? name.trim() : null);
			getAttachmentFile().setSize(size);
			getAttachmentFile().setFilename(filename != null ? filename.trim() : null);
			// Type comes from the content type when one is given, otherwise from an IMG_ or VID_
			// name prefix. With neither, the type stays unset.
			if (contentType != null && !TextUtils.isEmpty(contentType)) {
				if (contentType.startsWith("video/")) {
					getAttachmentFile().setType("video");
				} else if (contentType.startsWith("image/")) {
					getAttachmentFile().setType("photo");
				} else {
					getAttachmentFile().setType("other");
				}
			} else if (name != null) {
				if (name.startsWith("IMG_")) {
					getAttachmentFile().setType("photo");
				} else if (name.startsWith("VID_")) {
					getAttachmentFile().setType("video");
				} else {
					getAttachmentFile().setType("other");
				}
			}
			// A locally created file has never been uploaded. It counts as downloaded only if the
			// file already exists on disk.
			getAttachmentFile().setUploaded(SyncStatus.UNSYNCED);
			if (filename != null && new File(filename).exists()) {
				getAttachmentFile().setDownloaded(SyncStatus.SYNCED);
			} else {
				getAttachmentFile().setDownloaded(SyncStatus.UNSYNCED);
			}
			getAttachmentFile().setUnityNotifiedStatus(SyncStatus.UNSYNCED);
			// The content type is inferred from the uppercased filename ending. For example,
			// "/x/a.jpeg" becomes "/X/A.JPEG", which ends with JPEG and gives image/jpeg. The
			// endings are matched without a dot, and the type chosen above is not revisited.
			// Anything unmatched becomes application/octet-stream.
			if (TextUtils.isEmpty(contentType)) {
				if (filename != null) {
					String filenameUpper = filename.toUpperCase();
					if (filenameUpper.endsWith("PNG")) {
						contentType = "image/png";
					} else if (filenameUpper.endsWith("JPG") || filenameUpper.endsWith("JPEG")) {
						contentType = "image/jpeg";
					} else if (filenameUpper.endsWith("MP4")) {
						contentType = "video/mp4";
					} else if (filenameUpper.endsWith("PDF")) {
						contentType = "application/pdf";
					}
				}
				if (TextUtils.isEmpty(contentType)) {
					contentType = "application/octet-stream";
				}
			}

			getAttachmentFile().setContentType(contentType);
		} else {
			this.fileGlobalId = attachmentFile.getGlobalId();
		}
	}

	/**
	 * Only merge metadata, don't override description locally as it has not
	 * synced up or down yet.
	 */
	public void merge(AvailableAttachmentJson attachment) {
		// Both global ids must be non-null and equal. Otherwise IllegalArgumentException is thrown
		// and nothing is changed.
		if ((getFileGlobalId() != null) && (attachment.getGlobalId() != null) &&
			(getFileGlobalId().equals(attachment.getGlobalId()))) {
			String name = attachment.getName().trim();
			setName(name);
			setContentType(attachment.getContentType());
			// The path is recomputed only while the binary is neither present nor in flight, so a
			// downloaded or downloading file keeps its path. For example, global id g1 and name
			// photo.jpg give attachmentsDir/g1-photo.jpg.
			if (getDownloaded() != SyncStatus.SYNCED &&
				getDownloaded() != SyncStatus.DOWNLOADING) {
				attachmentsBaseDir = State.getInstance().getAttachmentsDir();
				unqualifiedName = (fileGlobalId == null ? "" : fileGlobalId) + "-" + name;
				setFilename(attachmentPath(attachmentsBaseDir, unqualifiedName));
			}
			// A size change means the server copy differs, so the size is updated and the binary
			// is flagged RESYNC_REQUIRED for re-download.
			if (attachment.getSize() != getSize()) {
				setSize(attachment.getSize());
				setDownloaded(SyncStatus.RESYNC_REQUIRED);
			}
		} else {
			throw new IllegalArgumentException("Attempt to merge available attachment with different " +
				"global id: " + attachment + " local attachment: " + this);
		}
	}

	/**
	 * Resolves an attachment file name as a single entry of the given directory.
	 */
	private static String attachmentPath(File baseDir, String unqualifiedName) {
		// Path separators become '_' so the name cannot leave baseDir, and a bare "." or ".."
		// becomes "_" or "__". For example, "a/../b" becomes "a_.._b".
		String fileName = unqualifiedName.replace('/', '_').replace('\\', '_');
		if (fileName.equals(".") || fileName.equals("..")) {
			fileName = fileName.replace('.', '_');
		}
		return new File(baseDir, fileName).getAbsolutePath();
	}

	/**
	 * A shallow copy of this object, which is not linked, or related in the
	 * dao or database.  useful as temp working data.
     */
	public AttachmentData shallowCopy() {
		// The copy goes through the client constructor, so its status is forced to DRAFT,
		// description becomes "", and active follows from whether the name is non-null. Its
		// AttachmentFile is found again by filename, and a global id that differs from that file's
		// own is only logged by setFileGlobalId.
		AttachmentData copy = new AttachmentData(
			this.getId(), // id
			this.getServerId(), // serverId
			this.getFormId(), // formId
			this.getName(), // name
			this.getContentType(), // contentType
			this.getSize(), // size
			this.getFilename(), // filename
			BaseDomainItem.Status.DRAFT, // status
			this.getUnityNotifiedStatus()); // unityNotifiedStatus
		copy.setFileGlobalId(this.getFileGlobalId()); // fileGlobalId
		return copy;
	}

	@Override
	public String toString() {
		return "AttachmentData{" +
			"id=" + id +
			", serverId=" + serverId +
			", formId=" + formId +
			", status=" + status +
			", description='" + description + '\'' +
			", unityNotifiedStatus=" + unityNotifiedStatus +
			", fileGlobalId='" + fileGlobalId + '\'' +
			'}';
	}

	/**
	 * When a global id is set, the file is looked up and may remain null if no row matches, which
	 * is logged. With no global id, a new unsaved AttachmentFile is created and cached, so later
	 * setters land on it.
	 */
	public AttachmentFile getAttachmentFile() {
		if (attachmentFile == null) {
			if (fileGlobalId != null) {
				attachmentFile = AttachmentFile.findByGlobalId(fileGlobalId);
				if (attachmentFile == null) {
					LogUtils.e("Failed to find attachment file with global id: " + fileGlobalId);
				}
			} else {
				attachmentFile = new AttachmentFile();
			}
		}

		return attachmentFile;
	}

	public long getId() {
		return id;
	}

	/**
	 * The id is checked through assertIds before it is stored.
	 */
	public void setId(long id) {
		AbstractIdentityModel.assertIds(id, null);
		this.id = id;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		AbstractIdentityModel.assertIds(null, serverId);
		this.serverId = serverId;
	}

	public long getFormId() {
		return formId;
	}

	public void setFormId(long formId) {
		this.formId = formId;
	}

	/**
	 * This and the similar accessors below delegate to the AttachmentFile. Their setters change
	 * only the in-memory file until insert, update or the file's own save persists it.
	 */
	public String getName() {
		return getAttachmentFile().getName();
	}

	public void setName(String name) {
		getAttachmentFile().setName(name);
	}

    public AttachmentData setContentType(String contentType) {
        getAttachmentFile().setContentType(contentType);
        return this;
    }

	public String getContentType() {
		return getAttachmentFile().getContentType();
	}

	/**
	 * The first matching prefix wins. For example,
	 * "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" gives SPREADSHEET. A
	 * null or unmatched content type gives FILE.
	 */
	@JsonIgnore
	public AttachmentType getAttachmentType() {
		if(getContentType() != null) {
			if(getContentType().startsWith("image/")) {
				return  AttachmentType.PHOTO;
			} else if(getContentType().startsWith("video/")) {
				return AttachmentType.VIDEO;
			} else if(getContentType().startsWith("audio/")) {
				return AttachmentType.AUDIO;
			} else if(getContentType().startsWith("application/msword") || getContentType().startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml")) {
				return AttachmentType.DOCUMENT;
			} else if(getContentType().startsWith("application/vnd.ms-excel") || getContentType().startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml")) {
				return AttachmentType.SPREADSHEET;
			} else if(getContentType().startsWith("application/pdf")) {
				return AttachmentType.PDF;
			} else if (getContentType().startsWith("application/vnd.ms-powerpoint") || getContentType().startsWith("application/vnd.openxmlformats-officedocument.presentationml")) {
				return AttachmentType.PRESENTATION;
			} else if (getContentType().startsWith("application/zip") || getContentType().startsWith("application/x-zip")) {
				return AttachmentType.ARCHIVE;

			}
		}

		return AttachmentType.FILE;
	}

    public AttachmentData setSize(long size) {
        getAttachmentFile().setSize(size);
        return this;
    }

	public long getSize() {
		return getAttachmentFile().getSize();
	}

	public String getFileGlobalId() {
		return fileGlobalId;
	}

	/**
	 * The file takes this id only if it has none yet. A different existing id on the file is
	 * logged, but this row's field is still changed.
	 */
	public AttachmentData setFileGlobalId(String fileGlobalId) {
		this.fileGlobalId = fileGlobalId;
		if (getAttachmentFile().getGlobalId() == null) {
			getAttachmentFile().setGlobalId(fileGlobalId);
		} else {
			if (!getAttachmentFile().getGlobalId().equals(fileGlobalId)) {
				LogUtils.e("Attempt to overwrite file global id!!!! " +
					"Existing id: " + getAttachmentFile().getGlobalId() + " " +
					"new id: " + fileGlobalId);
			}
		}

		return this;
	}

    /**
     * Changes only this row's reference. The AttachmentFile's own global id is left as it is.
     */
    public AttachmentData updateFileGlobalId(String newGlobalId) {
        this.fileGlobalId = newGlobalId;
        return this;
    }

	@JsonIgnore
	public String getFilename() {
		return getAttachmentFile().getFilename();
	}

	@JsonIgnore
	public AttachmentData setFilename(String filename) {
		getAttachmentFile().setFilename(filename);
		return this;
	}

	public BaseDomainItem.Status getStatus() {
		return status;
	}

	public void setStatus(BaseDomainItem.Status status) {
		this.status = status;
	}

	/**
	 * A row already reported to Unity is moved to RESYNC_REQUIRED so its change is reported again.
	 * UNSYNCED rows stay UNSYNCED. The file records the modification too.
	 */
	public void setModified() {
		if (unityNotifiedStatus == SyncStatus.SYNCED) {
			unityNotifiedStatus = SyncStatus.RESYNC_REQUIRED;
		}
		getAttachmentFile().setModified();
	}

	public boolean isActive() {
		return active;
	}

	public AttachmentData setActive(boolean active) {
		this.active = active;
		return this;
	}

	@JsonIgnore
	public SyncStatus getDownloaded() {
		return getAttachmentFile().getDownloaded();
	}

	@JsonIgnore
	public AttachmentData setDownloaded(SyncStatus downloaded) {
		getAttachmentFile().setDownloaded(downloaded);
		return this;
	}

	public SyncStatus getUploaded() {
		return getAttachmentFile().getUploaded();
	}

	/**
	 * Sent to the server as the upload state's ordinal, the same encoding the server constructor
	 * reads back.
	 */
	@JsonProperty("syncStatus")
	public int getSyncStatus() {
		return getAttachmentFile().getUploaded().ordinal();
	}

	@JsonIgnore
	public AttachmentData setUploaded(SyncStatus uploaded) {
		getAttachmentFile().setUploaded(uploaded);
		return this;
	}

	public SyncStatus getUnityNotifiedStatus() {
		return unityNotifiedStatus;
	}

	public AttachmentData setUnityNotifiedStatus(SyncStatus resolvedStatus) {
		this.unityNotifiedStatus = resolvedStatus;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public AttachmentData setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getType() {
		return getAttachmentFile().getType();
	}

	public AttachmentData setType(String type) {
		getAttachmentFile().setType(type);
		return this;
	}

	public long insert() throws DataStoreException {
		return insertWithOnConflict(SQLiteDatabase.CONFLICT_NONE);
	}

	/**
	 * A global id is assigned first, reusing the file's own id when it has one and otherwise
	 * creating one from the sequence. The file is then saved before the row, so the row always
	 * references a stored file. SQLException is rethrown as DataStoreException.
	 */
	public long insertWithOnConflict(int conflictAlgorithm) throws DataStoreException {
		try {
			// Make sure a file global id is assigned before saving.
			if (getFileGlobalId() == null) {
				String myFileGlobalId = getAttachmentFile().getGlobalId();
				if (myFileGlobalId == null) {
					setFileGlobalId(Sequence.createGlobalId());
				} else {
					setFileGlobalId(myFileGlobalId);
				}
			}
			getAttachmentFile().save();
			return TABLE.insertWithOnConflict(false, this, conflictAlgorithm);
		} catch (SQLException se) {
			throw new DataStoreException(se);
		}
	}

	/**
	 * With matchStatus, only the row carrying this object's status is targeted, because the same
	 * formId and id can exist as both DRAFT and COMPLETE.
	 */
	public boolean update(boolean matchStatus) throws DataStoreException {
		try {
			final String selection;
			final String[] selectionArgs;
			if (matchStatus) {
				selection = FORM_ID + " = ? AND " + ID + " = ? AND " + STATUS + " = ?";
				selectionArgs = new String[]{String.valueOf(getFormId()), String.valueOf(getId()), getStatus().toString()};
			} else {
				selection = FORM_ID + " = ? AND " + ID + " = ?";
				selectionArgs = new String[]{String.valueOf(getFormId()), String.valueOf(getId())};
			}
			// The file is saved only for an active row. An inactive row updates its own row but
			// leaves the file untouched.
			if (this.active) {
				// Only save the file for an active attachment.
				getAttachmentFile().save();
			}

			// If already synced up to Unity, mark for resync.
			if (this.unityNotifiedStatus == SyncStatus.UNSYNCED) {
				boolean hasSyncedToUnity = TABLE.exists(false, ID + " = ? AND " + STATUS + " = ? AND " + UNITY_NOTIFIED_STATUS + " <> ?", new String[]{String.valueOf(getId()), BaseDomainItem.Status.COMPLETE.toString(), String.valueOf(SyncStatus.UNSYNCED.ordinal())});
				if (hasSyncedToUnity) {
					this.unityNotifiedStatus = SyncStatus.RESYNC_REQUIRED;
				}
			}
			return TABLE.updateSingleItem(false, selection, selectionArgs, TABLE.setItem(this, true));
		} catch (SQLException se) {
			throw new DataStoreException(se);
		}
	}

	/**
	 * Matches on formId and id like update(false), but neither saves the file nor adjusts the
	 * Unity status.
	 */
	public boolean updatedCityworksAttachmentData() throws DataStoreException {
		try {
			final String selection;
			final String[] selectionArgs;
			selection = FORM_ID + " = ? AND " + ID + " = ?";
			selectionArgs = new String[]{String.valueOf(getFormId()), String.valueOf(getId())};
			return TABLE.updateSingleItem(false, selection, selectionArgs, TABLE.setItem(this, true));
		} catch (SQLException se) {
			throw new DataStoreException(se);
		}
	}


	/**
	 * Writes serverId and SYNCED in one update. Only on success does it mirror serverId into
	 * memory and mark the shared file SYNCED in the store. The result is true only when both
	 * writes succeed, and the in-memory file status is updated only in that case.
	 */
	public boolean updateServerId(long serverId) throws DataStoreException {
		try {
			final String selection;
			final String[] selectionArgs;
			selection = FORM_ID + " = ? AND " + ID + " = ?";
			selectionArgs = new String[]{String.valueOf(getFormId()), String.valueOf(getId())};
			ContentValues cv = new ContentValues();
			cv.put(SERVER_ID, serverId);
			cv.put(UNITY_NOTIFIED_STATUS, SyncStatus.SYNCED.ordinal());
			boolean result = TABLE.updateSingleItem(false, selection, selectionArgs, cv);
			if (result) {
				setServerId(serverId); // keep in sync
				// We also now have to set the parent attachment file's synced to unity status.
				result &= AttachmentFile.updateUnitySyncStatus(getFileGlobalId(), SyncStatus.SYNCED, SyncStatus.SYNCED);
				if (result) {
					getAttachmentFile().setUnityNotifiedStatus(SyncStatus.SYNCED);
				}
			}

			return result;
		} catch (SQLException se) {
			throw new DataStoreException(se);
		}
	}

	/**
	 * The selection matches on id alone, without formId or status. The file's Unity status is then
	 * set through its global id, passing null as the third argument.
	 */
	public static boolean updateUnitySyncStatus(long id, String fileGlobalId, SyncStatus unityNotifiedStatus) {
		final String selection;
		final String[] selectionArgs;
		selection = ID + " = ?";
		selectionArgs = new String[]{String.valueOf(id)};
		ContentValues cv = new ContentValues();
		cv.put(UNITY_NOTIFIED_STATUS, unityNotifiedStatus.ordinal());
		boolean result = TABLE.updateSingleItem(false, selection, selectionArgs, cv);
		result &= AttachmentFile.updateUnitySyncStatus(fileGlobalId, unityNotifiedStatus, null);
		return result;
	}

	/**
	 * Uses the full unique key from this object's formId, id and status.
	 */
	public boolean existsByFormIdAndStatusAndId() {
		final String selection = FORM_ID + " = ? AND " + ID + " = ? AND " + STATUS + " = ? ";
		final String[] selectionArgs = new String[]{String.valueOf(getFormId()), String.valueOf(getId()), getStatus().toString()};
		return TABLE.exists(false, selection, selectionArgs);
	}

	public static AttachmentData findByFormIdAndStatusAndId(long formId, BaseDomainItem.Status status, long id) {
		final String selection = FORM_ID + " = ? AND " + ID + " = ? AND " + STATUS + " = ? ";
		final String[] selectionArgs = new String[]{String.valueOf(formId), String.valueOf(id), status.toString()};
		return TABLE.querySingleItem(false, selection, selectionArgs);
	}

	/**
	 * Returns the active rows for one form in the given status. assertIds checks formId first.
	 */
	public static List<AttachmentData> findByFormIdAndStatusAndActive(long formId, BaseDomainItem.Status status) {
		AbstractIdentityModel.assertIds(formId, null);
		final String selection = FORM_ID + " = ? AND  ACTIVE = 1 AND " + STATUS + " = ? ";
		final String[] selectionArgs = new String[]{String.valueOf(formId), status.toString()};
		return TABLE.query(selection, selectionArgs);
	}

	public static List<AttachmentData> findByFormIdAndStatusAndInactive(long formId, BaseDomainItem.Status status) {
		AbstractIdentityModel.assertIds(formId, null);
		final String selection = FORM_ID + " = ? AND  active = 0 AND " + STATUS + " = ? ";
		final String[] selectionArgs = new String[]{String.valueOf(formId), status.toString()};
		return TABLE.query(selection, selectionArgs);
	}

	/**
	 * Signatures are rows whose file name matches LIKE 'sig_%'. In LIKE, '_' matches any single
	 * character, so this pattern covers names starting with "sig" followed by any one character.
	 */
	public static List<AttachmentData> findSignaturesByFormIdAndStatus(long formId, BaseDomainItem.Status status) {
		AbstractIdentityModel.assertIds(formId, null);
		final String selection = FORM_ID + " = ? AND active = 1 AND " + STATUS + " = ? AND EXISTS (SELECT 1 FROM attachmentFile WHERE fileGlobalId = globalId AND name like ?)";
		final String[] selectionArgs = new String[]{String.valueOf(formId), status.toString(), "sig_%"};
		return TABLE.query(selection, selectionArgs);
	}

	/**
	 * The complement of the signature query. A row with no matching attachmentFile entry matches
	 * neither query.
	 */
	public static List<AttachmentData> findAttachmentsNotSignaturesByFormIdAndStatus(long formId, BaseDomainItem.Status status) {
		AbstractIdentityModel.assertIds(formId, null);
		final String selection = FORM_ID + " = ? AND active = 1 AND " + STATUS + " = ? AND EXISTS (SELECT 1 FROM attachmentFile WHERE fileGlobalId = globalId AND name not like ?)";
		final String[] selectionArgs = new String[]{String.valueOf(formId), status.toString(), "sig_%"};
		return TABLE.query(selection, selectionArgs);
	}

	/**
	 * Find all ids of formId=N,status = DRAFT which DO NOT have a matching
	 * formId=N, status = COMPLETE and active = 1.
	 *
	 * @param itemId The parent item id.
	 * @return a list of Attachments.
	 */
	public static List<AttachmentData> findDraftAttachmentsWithNoComplete(long itemId) {
		AbstractIdentityModel.assertIds(itemId, null);
		final String selection = "attachment." + STATUS + " = ? AND attachment." + FORM_ID + " = ? and not exists " +
			" (select 1 from " + TABLE.getTableName() + " a where a." + FORM_ID + " = attachment." + FORM_ID + " and " +
			"a." + ID + " = attachment." + ID + " and a." +
			STATUS + " = ? and a.active = 1)";
		final String[] selectionArgs = new String[]{BaseDomainItem.Status.DRAFT.toString(), String.valueOf(itemId), BaseDomainItem.Status.COMPLETE.toString()};
		return TABLE.query(selection, selectionArgs);
	}

	@Deprecated
	public static List<AttachmentData> findSyncedAttachments() {
		return TABLE.query("serverId IS NOT NULL AND active = 1 AND " + STATUS + " = ?", new String[]{BaseDomainItem.Status.COMPLETE.toString()});
	}

	/**
	 * Unlike the overload without arguments, this one does not filter on active, so soft-deleted
	 * COMPLETE rows for the item are included.
	 */
	public static List<AttachmentData> findAttachmentsPendingSync(long relatedItemId) {
		return TABLE.query(UNITY_NOTIFIED_STATUS + " <> ? AND " + STATUS + " = ?  AND " + FORM_ID + " = ? ", new String[]{String.valueOf(SyncStatus.SYNCED.ordinal()), BaseDomainItem.Status.COMPLETE.toString(), String.valueOf(relatedItemId)});
	}

	public static List<AttachmentData> findAttachmentsPendingSync() {
		return TABLE.query(UNITY_NOTIFIED_STATUS + " <> ? AND " + STATUS + " = ? AND active = 1", new String[]{String.valueOf(SyncStatus.SYNCED.ordinal()), BaseDomainItem.Status.COMPLETE.toString()});
	}

	/**
	 * Like the query above, this includes inactive rows and is not limited to one item.
	 */
	public static List<Long> findAttachmentsPendingSyncIds() {
		return TABLE.queryIds(false, UNITY_NOTIFIED_STATUS + " <> ? AND " + STATUS + " = ?", new String[]{String.valueOf(SyncStatus.SYNCED.ordinal()), BaseDomainItem.Status.COMPLETE.toString()}, FORM_ID);
	}

	public static List<AttachmentData> findInactive(BaseDomainItem.Status status) {
		return TABLE.query(" active = 0 AND " + STATUS + " = ?", new String[]{status.toString()});
	}

	/**
	 * Removes every row for the form in the given status, then removes any files left without a
	 * row.
	 */
	public static int delete(long formIdMatch, BaseDomainItem.Status status) {
		AbstractIdentityModel.assertIds(formIdMatch, null);
		final String selection = FORM_ID + " = ? AND " + STATUS + " = ? ";
		final String[] selectionArgs = new String[]{String.valueOf(formIdMatch), status.toString()};
		return deleteInternal(selection, selectionArgs);
	}

	public static int deleteByServerIds(final long formIdMatch, final Collection<Long> attachmentServerIds, final BaseDomainItem.Status status) {
		AbstractIdentityModel.assertIds(formIdMatch, null);
		// The selection starts with AND because TABLE.delete combines it with a condition built
		// from SERVER_ID and the server id collection. The arguments are the raw long and Status
		// objects.
		final String selection = " AND " + FORM_ID + " = ? AND " + STATUS + " = ?";
		final Collection<Object> selectionArgs = new ArrayList<Object>();
		selectionArgs.add(formIdMatch);
		selectionArgs.add(status);

		try {
			return TABLE.callInTransaction(false, new Callable<Integer>() {
				@Override
				public Integer call() {
					final int result = TABLE.delete(false, SERVER_ID, attachmentServerIds, selection, selectionArgs);

					// Now delete abandoned files
					AttachmentFile.deleteAbandoned();
					return result;
				}
			});
		} catch (final Exception e) {
			// Any failure inside the transaction is rethrown unchecked, with the original
			// exception as its cause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static int delete(final long formIdMatch, long attachmentIdMatch, BaseDomainItem.Status status) {
		AbstractIdentityModel.assertIds(formIdMatch, null);
		AbstractIdentityModel.assertIds(attachmentIdMatch, null);
		final String selection = FORM_ID + " = ? AND " + ID + " = ? AND " + STATUS + " = ?";
		final String[] selectionArgs = new String[]{String.valueOf(formIdMatch), String.valueOf(attachmentIdMatch), status.toString()};
		return deleteInternal(selection, selectionArgs);
	}

	public static int delete(final long formIdMatch, String name, BaseDomainItem.Status status) {
		AbstractIdentityModel.assertIds(formIdMatch, null);
		final String selection = FORM_ID + " = ? AND " + STATUS + " = ? AND EXISTS (SELECT 1 FROM " +
			"attachmentFile WHERE fileGlobalId = globalId AND name = ?)";
		final String[] selectionArgs = new String[]{String.valueOf(formIdMatch), status.toString(), name};
		return deleteInternal(selection, selectionArgs);
	}


	/**
	 * The row delete and the abandoned-file cleanup run in one transaction, so files belonging
	 * only to removed rows go in the same unit of work. Returns the number of rows deleted.
	 */
	private static int deleteInternal(final String selection, final String[] selectionArgs) {
		try {
			return TABLE.callInTransaction(false, new Callable<Integer>() {
				@Override
				public Integer call() {
					final int result = TABLE.delete(selection, selectionArgs);

					// Now delete abandoned files
					AttachmentFile.deleteAbandoned();
					return result;
				}
			});
		} catch (final Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}


	/**
	 * Soft delete: the row is kept with active = false and flagged modified so the removal can
	 * sync. Nothing happens when the id is Long.MIN_VALUE.
	 */
	public void markForDelete(boolean matchStatus) throws DataStoreException {
		if (getId() != Long.MIN_VALUE) {
			setActive(false);
			setModified();
			update(matchStatus);
		}
	}

	/**
	 * Deletes attachments whose formId is the id of a customform row belonging to the given work
	 * order.
	 */
	public static int deleteByWorkOrderId(long workOrderId) {
		return deleteInternal(
			"EXISTS (select 1 FROM customform f WHERE " + FormTable.FormColumn.WORKORDER_ID +
				" = ? AND " + TABLE.getTableName() + "." + FORM_ID +
				" = f." + FormTable.FormColumn.ID + ")",
			new String[]{String.valueOf(workOrderId)});
	}


	public static boolean isAmazonS3Storage() {
	    return isAmazonS3Storage(false, null);
	}

	/**
	 * Resolves the user from the saved login username through ConfigData.nameUsers, then checks
	 * that user's storage type.
	 */
	public static boolean isAmazonS3Storage(boolean tempDb) {
	    final String username = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_username.name(), null);
	    UserData user = ConfigData.nameUsers.get(username);
	    return isAmazonS3Storage(tempDb, user.getId());
	}

	/**
	 * S3 storage applies only when STORAGE_TYPE exists and its value equals
	 * AMAZON_S3_STORAGE_TYPE. A missing parameter means false.
	 */
	public static boolean isAmazonS3Storage(boolean tempDb, Long userId) {
	    final GlobalParameterData parameterData = ConfigData.getGlobalParameter(tempDb, userId, "STORAGE_TYPE");
	    return (parameterData != null && AMAZON_S3_STORAGE_TYPE.equals(parameterData.getVal()));
	}

	/**
	 * Ensures a trailing slash, so "base" becomes "base/" and "base/" is unchanged. Returns null,
	 * with a warning, when the parameter is not configured.
	 */
	public static String getAttachmentStorageBaseUrl() {
		GlobalParameterData parameterData = ConfigData.getGlobalParameter(null, "ATTACHMENT_STORAGE_BASE_URL");
		if (parameterData != null) {
			String attachmentBaseUrl = parameterData.getVal();
			if (!attachmentBaseUrl.endsWith("/")) {
				attachmentBaseUrl = attachmentBaseUrl + "/";
			}
			return attachmentBaseUrl;
		} else {
			LogUtils.w("Attachment storage base URL not configured, this is a required field if storage type S3 is enabled.");
			return null;
		}
	}

	/**
	 * Returns null when no form matches the related form definition id and server id.
	 */
	public static Long findFormId(AvailableAttachmentJson attachment) throws IllegalArgumentException {
		Long formId = null;
		FormData parentForm = FormData.findByFormDefinitionIdAndServerId(attachment.getRelatedFormDefinitionId(), attachment.getRelatedId());
		if (parentForm != null) {
			formId = parentForm.getId();
		}
		return formId;
	}

	/**
	 * Matches only COMPLETE rows for the given global id and form.
	 */
	public static AttachmentData findByGlobalIdAndFormId(String fileGlobalId, long formId) {
		final String selection = "fileGlobalid = ? AND formid = ? AND status = ?";
		final String[] selectionArgs = new String[]{fileGlobalId, String.valueOf(formId), String.valueOf(BaseDomainItem.Status.COMPLETE)};
		return TABLE.querySingleItem(false, selection, selectionArgs);
	}

	/**
	 * Matches the COMPLETE row for the global id in any form, through querySingleItem.
	 */
	public static AttachmentData findByGlobalId(String fileGlobalId) {
		final String selection = "fileGlobalid = ? AND status = ?";
		final String[] selectionArgs = new String[]{fileGlobalId, String.valueOf(BaseDomainItem.Status.COMPLETE)};
		return TABLE.querySingleItem(false, selection, selectionArgs);
	}

	/**
	 * True when any row with this global id, in any status or form, has a Unity status other than
	 * UNSYNCED.
	 */
	public static boolean findAttachmentUnityNotified(String globalId) {
		final String sql = "select count(*) from attachment WHERE fileGlobalId = ? AND unityNotifiedStatus <> ?";
		final String[] selectionArgs = new String[]{globalId, String.valueOf(SyncStatus.UNSYNCED.ordinal())};
		int count = TABLE.rawQueryForInt(false, sql, selectionArgs);
		return count > 0;
	}

	/**
	 * Returns COMPLETE rows whose file download state is anything but SYNCED, including
	 * DONT_AUTO_DOWNLOAD and DOWNLOADING.
	 */
	public static List<AttachmentData> findAttachmentsPendingDownload() {
		return TABLE.query(STATUS + " = ? AND EXISTS (SELECT 1 FROM attachmentFile WHERE fileGlobalId = globalId AND downloaded <> ?)", new String[]{BaseDomainItem.Status.COMPLETE.toString(), String.valueOf(SyncStatus.SYNCED.ordinal())});
	}

	/**
	 * Matches on id alone, and on status too when matchStatus is set. formId is not part of the
	 * selection.
	 */
	public void delete(boolean matchStatus) {
		if (matchStatus) {
			deleteInternal(ID + " = ? AND " + STATUS + " = ?", new String[]{String.valueOf(getId()), getStatus().name()});
		} else {
			deleteInternal(ID + " = ?", new String[]{String.valueOf(getId())});
		}
	}

	/**
	 * Returns the form definition id and server id of the owning COMPLETE form. Failing that, it
	 * uses the work order with this formId and its type's form definition id. Returns null when
	 * neither exists.
	 */
	@JsonIgnore
	public Tuple<Long, Long, Void> getRelatedServerId() {
		FormData form = FormData.findByIdAndStatus(getFormId(), BaseDomainItem.Status.COMPLETE);
		if (form == null) {
			// Check for work order
			DomainItem workOrder = WorkData.queryWorkOrder(getFormId());
			if (workOrder != null) {
				WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(
					workOrder.getWorkOrderTypeId());
				return new Tuple(workOrderType.getFormDefinitionId(),
					workOrder.getServerId(), null);
			}
		} else {
			return new Tuple(form.getFormDefinitionId(),
				form.getServerId(), null);
		}

		return null;
	}

	/**
	 * Counts active, non-signature attachments for one item and status by joining to
	 * attachmentFile on the global id. A query error is logged and gives 0.
	 */
	public static int getAttachmentCount(long itemId, BaseDomainItem.Status status) {
		StringBuffer query = new StringBuffer();
		int nmbAttachments = 0;
		query.append("SELECT COUNT(*) FROM attachment INNER JOIN attachmentFile ON fileGlobalId = globalId WHERE name not like ? AND active=1 AND formid=? AND status = ?");
		List<String> parms = new ArrayList<String>();
		parms.add("sig_%");
		parms.add(String.valueOf(itemId));
		parms.add(status.name());
		String[] selectionArray = parms.toArray(new String[parms.size()]);
		try {
			nmbAttachments = TABLE.rawQueryForInt(false, query.toString(), selectionArray);

		} catch (SQLException se) {
			LogUtils.e("Error retrieving count: " + se.getMessage(), se);
			return 0;
		}
		return nmbAttachments;
	}

	/**
	 * The file is marked DOWNLOADING in memory and in the store before the task starts. The task
	 * is chosen by the owning item's work order source, with the generic task as the default. true
	 * means the task was started, not that it finished. Without a network, a warning dialog is
	 * shown and false is returned.
	 */
	public static boolean downloadAttachment(PhotoAttachmentInfo attachmentInfo, int index) {
		if (BaseNetworkUtils.getInstance().isNetworkOk()) {
			AttachmentFile af = attachmentInfo.getAttachmentData().getAttachmentFile();
			af.setDownloaded(SyncStatus.DOWNLOADING);
			AttachmentFile.updateDownloadedStatus(attachmentInfo.getAttachmentData().getAttachmentFile().getGlobalId(), SyncStatus.DOWNLOADING);
			DomainItem domainItem = DomainItem.findById(attachmentInfo.getAttachmentData().formId);
			if (domainItem != null && ConfigData.getWorkOrderTypeSource(domainItem.workOrderTypeId) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
				CityworksAttachmentDownloadTask attachmentDownloadTask = new CityworksAttachmentDownloadTask(af,index,domainItem);
				attachmentDownloadTask.setPublishProgressEvents(true);
				attachmentDownloadTask.start();
			} else if (domainItem != null && ConfigData.getWorkOrderTypeSource(domainItem.workOrderTypeId) == BaseDomainItem.DomainItemSource.TELOG_SITE) {
				TelogAttachmentDownloadTask attachmentDownloadTask = new TelogAttachmentDownloadTask();
				attachmentDownloadTask.setPublishProgressEvents(true);
				attachmentDownloadTask.setAttachmentFile(af);
				attachmentDownloadTask.setIndex(index);
				attachmentDownloadTask.start();
			} else {
				AttachmentDownloadTask attachmentDownloadTask = new AttachmentDownloadTask();
				attachmentDownloadTask.setPublishProgressEvents(true);
				attachmentDownloadTask.setAttachmentFile(af);
				attachmentDownloadTask.setIndex(index);
				attachmentDownloadTask.start();
			}
			return true;
		} else {
			LogUtils.w("A network connection is required to download attachments");
			DialogArgs errorDialog = BaseUiUtils.getInstance().getWarningDialogForNoNetworkConnection();
			BaseUiUtils.getInstance().show(errorDialog);
		}
		return false;
	}

	/**
	 * True when the binary has not been fetched yet, either because auto download was declined or
	 * because it is still UNSYNCED.
	 */
	public static boolean resyncRequired(PhotoAttachmentInfo attachmentInfo) {
		return (attachmentInfo.getAttachmentData().getDownloaded() == SyncStatus.DONT_AUTO_DOWNLOAD ||
            attachmentInfo.getAttachmentData().getDownloaded() == SyncStatus.UNSYNCED);
	}
}
