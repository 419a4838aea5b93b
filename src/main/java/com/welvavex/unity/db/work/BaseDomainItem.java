package com.welvavex.unity.db.work;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.model.audit.IAuditable;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.db.work.sql.FormTable;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.work.Sequence;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * Base for items that can exist as a DRAFT record and a COMPLETE record that share the same ids.
 */
public abstract class BaseDomainItem implements Serializable, IAuditable
{
	private static final long serialVersionUID = 3331473833939693632L;

	public enum Status {DRAFT, COMPLETE, DELETED}

	public enum DomainItemSource { TELOG_SITE, TELOG_RTU, LEAK_ALERT, CITYWORKS_ACTIVITY, UNITY }

	public enum CityworksDomainItemSource { CITYWORKS_INSPECTION, CITYWORKS_WORKORDER, CITYWORKS_SERVICEREQUEST }

	/**
	 * The ids are explicit values from 1 to 6 and do not depend on declaration order.
	 */
	public enum RtuStatusWithDormantModeState
	{
		INSTALLED(1L),
		AVAILABLE(2L),
		AVAILABLE_DORMANT_PENDING(3L),
		AVAILABLE_DORMANT(4L),
		INSTALLED_DORMANT_PENDING(5L),
		INSTALLED_DORMANT(6L);

		private Long id;

		public Long getId() { return id; }

		RtuStatusWithDormantModeState(Long id) { this.id = id; }
	}

	protected Status status = Status.COMPLETE;

	private long id;
	private Long serverId;

	protected Collection<AttachmentData> attachments;
	protected Collection<AttachmentData> signatures;
	/* Attachments removed from this item. */
	protected Collection<AttachmentData> removedAttachments;

	@JsonIgnore
	protected boolean bulkData;

	@JsonIgnore protected Double posX;
	@JsonIgnore protected Double posY;

	public BaseDomainItem(Status status)
	{
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	public BaseDomainItem setStatus(Status status) {
		this.status = status;
		return this;
	}

	public long getId() {
		return id;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public Collection<AttachmentData> getRemovedAttachments() {
		// Never null; callers get a read-only view.
		return removedAttachments == null ? Collections.emptySet() : Collections.unmodifiableCollection(removedAttachments);
	}

	public Collection<AttachmentData> getAttachments() {
		return attachments == null ? Collections.emptySet() : Collections.unmodifiableCollection(attachments);
	}

	public Collection<AttachmentData> getSignatures() {
		return signatures == null ? Collections.emptySet() : Collections.unmodifiableCollection(signatures);
	}

	public boolean isBulkData() {
		return bulkData;
	}

	public Double getPosX() {
		return posX;
	}

	public Double getPosY() {
		return posY;
	}

	//
	// Database operations
	//
	protected abstract BaseDomainItem _findByIdAndStatus(Long id, Long serverId, Status status) throws DataStoreException;
	
	protected abstract void insert() throws DataStoreException;
	
	protected abstract void update(boolean filter) throws DataStoreException;
	
	protected abstract void delete() throws DataStoreException;

	protected abstract void auditUpdate();

	/**
	 * Save the record, handling the complexity of the possible status choices of this item and those of the records
	 * in the db for this item.
	 * 
	 * @param explicitSave whether the save is explicit; an existing draft is then deleted when a complete record
	 *                     exists, and the save of a complete item is audited
	 * 
	 * @return true if an existing record was updated; false if a new record was inserted
	 */
	public boolean save(final boolean explicitSave) throws DataStoreException
	{
		try {
			// Both lookups and the write run in one transaction, so the records found cannot
			// change before the write. Any failure is rethrown as DataStoreException.
			return FormTable.TABLE.callInTransaction(false, () -> {

				BaseDomainItem existingDraft = _findByIdAndStatus(getId(), getServerId(), Status.DRAFT);
				BaseDomainItem existingComplete = _findByIdAndStatus(getId(), getServerId(), Status.COMPLETE);
				
				if (status == Status.DRAFT)	// we want to update or insert a draft of this item
				{
					if (existingDraft == null)	// insert a draft
					{
						insert();
						return false;
					}
					else	// update the existing draft
					{
						update(true);
						return true;
					}
				}
				else 	// we want to update or insert a complete item
				{
					if (existingComplete != null)	// update an existing complete item
					{
						if (existingDraft != null && explicitSave)	// delete the current draft while saving complete version
						{
							// The draft is removed in the same transaction as the complete update,
							// so a failure keeps both.
							existingDraft.delete();
							update(false);
						}
						else
						{
							update(true);
						}
						return true;
					}
					else
					{
						// Auditing happens only here, when no complete record existed before;
						// updating an existing complete record is not audited.
						boolean retVal = false;
						
						if (existingDraft != null)	// update the existing draft with the complete version
						{
							// The existing draft record is updated into the complete version
							// rather than inserting a second record.
							update(false);
							retVal = true;
						}
						else	// no draft to convert to complete, insert new one
						{
							insert();
							
						}
						
						// Audit explicit saves of a complete item
						if(explicitSave)
							auditUpdate();
						
						return retVal;
					}
				}
			});
		} catch (Exception e) {
			throw new DataStoreException(e);
		}
	}
	
	/**
	 * Insert all associated attachments
	 */
	protected void insertAttachments() throws DataStoreException
	{
		if (attachments != null)
		{
			for (AttachmentData attachment : attachments)
			{
				// Each attachment takes this item's id and draft/complete status so it belongs to
				// the same version.
				attachment.setFormId(getId());
				attachment.setStatus(getStatus());
				// Long.MIN_VALUE means no id has been assigned yet.
				if (attachment.getId() == Long.MIN_VALUE)
					attachment.setId(Sequence.getNextVal());
				attachment.insert();
			}
		}	
		if (signatures != null) {
			for (AttachmentData signature : signatures) {
				signature.setFormId(getId());
				signature.setStatus(getStatus());
				if (signature.getId() == Long.MIN_VALUE)
					signature.setId(Sequence.getNextVal());
				// Signatures additionally get a file global id if they have none.
				if (signature.getFileGlobalId() == null)
					signature.setFileGlobalId(Sequence.createGlobalId());
				signature.insert();
			}
		}
		if (removedAttachments != null) {
			for (AttachmentData attachment : removedAttachments) {
				// Removed attachments that were never stored have no id and are skipped. The rest
				// are inserted as inactive records.
				if (attachment.getId() != Long.MIN_VALUE) {
					//Attachment already exists in DB.
					//Back propagate the current status and ID to the removed item and insert as a non-active record.
					attachment.setStatus(getStatus());
					attachment.setFormId(getId());
					attachment.setActive(false);
					attachment.insert();
				}
			}
		}
	}
	
	/**
	 * Iterate over all attachments, 
	 * updating existing attachments or adding non-existent attachments,
	 * and mark removed attachments for deletion.
	 * The filter parameter is passed on to the attachment updates.
	 */
	protected void saveAttachments(boolean filter) throws DataStoreException
	{
		LogUtils.i("  Saving attachments...");
		saveAttachments(attachments,filter);
		saveAttachments(signatures,filter);
		if (removedAttachments != null) {
			for (AttachmentData attachmentData : removedAttachments) {
				// Status is set before markForDelete so the delete applies to this item's version.
				attachmentData.setStatus(getStatus());
				attachmentData.markForDelete(filter);
			}
		}
	}
	
	private void saveAttachments(Collection<AttachmentData> attachments, boolean filter) throws DataStoreException
	{
		if (attachments != null)
		{
			for (AttachmentData attachment : attachments)
				saveAttachment(attachment, filter);		
		}
	}
	
	
    /** 
	 * Save an attachment (signature, photo) associated with this form.
	 * Sets the form id and the draft/complete status on the attachment, then inserts or updates it.
     * */
    public void saveAttachment(AttachmentData attachment, boolean filter) throws DataStoreException
    {
    	if (attachment != null)
		{
			LogUtils.i("    Saving: " + attachment.getId() + " " + attachment.getFilename());

			attachment.setFormId(getId());

			// for Cityworks inspections, the attachment belongs to the linked work order
			DomainItemClassification clz = DomainItemClassification.get(State.getInstance().getCurrentClassificationId());
			boolean cwInspection = clz != null && clz.isCityworksInspectionClassification();
			if (this instanceof FormData && cwInspection)
			{
				DomainItem di = DomainItem.findById(((FormData)this).getWorkOrderId());
				// skip the attachment if the linked work order doesn't exist
				if (di == null)
					return;
				attachment.setFormId(di.getId());
			}

			LogUtils.i("      Status was: "+attachment.getStatus()+" will be "+getStatus());
			attachment.setStatus(getStatus());
			if (attachment.getId() == Long.MIN_VALUE)
			{
				attachment.setId(Sequence.getNextVal());
				LogUtils.i("      Inserting; id "+attachment.getId());
				attachment.insert();
			}
			else
			{
				LogUtils.i("      Updating.");
				// A false result means no record exists, so the attachment is inserted with its
				// existing id.
				boolean saved = attachment.update(filter);
				// Make sure attachment was saved 
				if(saved == false) {
					//No record for this attachment -- insert it.
				    attachment.insert();
                }
            }
			LogUtils.i("    Saving complete.");
		}
    }

}
