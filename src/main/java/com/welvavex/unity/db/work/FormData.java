/*
 * Stores and retrieves filled-in form instances in the local form table. Each instance belongs to
 * a parent work order, follows a form definition, and owns attribute rows and attachments that are
 * written and deleted alongside it. Saving runs inside a table transaction, compares the instance
 * with any stored DRAFT or COMPLETE copy of the same id, and then inserts or updates the form row,
 * its attributes and its attachments in that order. Deletion either removes rows outright or,
 * through markForDelete, flips a COMPLETE row to DELETED and writes an audit. Static finders build
 * SQL conditions from work order, status, bulk-data flag, position and ids.
 */
package com.welvavex.unity.db.work;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.CommonConfigTable;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.KeyGen;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.ConfigDataKt;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.db.config.FeatureLayerDefinitionData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.sql.FormDefinitionTable;
import com.welvavex.unity.db.config.sql.FormDefinitionTable.FormDefinitionColumn;
import com.welvavex.unity.db.work.sql.FormTable;
import com.welvavex.unity.db.work.sql.FormTable.FormColumn;
import com.welvavex.unity.forms.attributetype.TypeDate;
import com.welvavex.unity.forms.events.FormDeletedEvent;
import com.welvavex.unity.model.audit.Audit;
import com.welvavex.unity.model.audit.AuditType;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Represents a single instance of a form. It contains the data collected
 * from the form.
 */
public class FormData extends BaseDomainItem {

    private final static long serialVersionUID = -1L;
    /**
     * Returned by getReferenceClass and passed as the reference class of the DELETE_FORM audits
     * written by the static markForDelete, which has no instance to take it from.
     */
    private final static String REFERENCE_CLASS = "FormData";

    public final static String WORK_ORDER_COLUMN_NAME = "workorder";
    /**
     * Column name that getCreationDateColumnValue looks for among this form's attribute
     * definitions to find the creation date value.
     */
    public final static String CREATION_DATE_COLUMN_NAME = "creation_date";

    /** workOrderId - the internal id of the parent work order */
    private long workOrderId;
    /** formDefinitionId - the definition of the form including the fields etc */
    private final long formDefinitionId;
    /** geometry of the form */
    private final MapGeometry geometry;
    /** summary json */
    private final String summaryJson;
    /** form attributes */
    private final List<FormAttributeData> attributes;

    /**
     * Provides a compound unique key for the form - the form definition id and either the
     * server id, if present, or the internal id
     */
    public static class FormKey {

        private final long formDefinitionId;
        private final long id;
        /**
         * Nullable; when present it replaces the internal id in both equals and hashCode, so two
         * keys built from different local copies of one synced form compare equal.
         */
        private final Long serverId;

        public FormKey(long formDefinitionId, long id, Long serverId) {
            this.formDefinitionId = formDefinitionId;
            this.id = id;
            this.serverId = serverId;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            FormKey formKey = (FormKey) o;

            // Compares the definition id and the effective id from getId(). For example, keys (5,
            // 12, 300) and (5, 99, 300) are equal because both use 300, while (5, 12, null) and
            // (5, 12, 300) differ because 12 is compared with 300.
            return formDefinitionId == formKey.formDefinitionId && getId() == formKey.getId();

        }

        @Override
        public int hashCode() {
            // Hashes the same two values equals compares, so equal keys always land in the same
            // HashMap bucket; each long is folded to an int by XOR-ing its high and low halves.
            int result = (int) (formDefinitionId ^ (formDefinitionId >>> 32));
            result = 31 * result + (int) (getId() ^ (getId() >>> 32));
            return result;
        }

        private long getId() {
            return serverId != null ? serverId : id;
        }
    }

    @Override
    public String getReferenceClass() {
        return REFERENCE_CLASS;
    }

    /**
     * @return the internal id of the parent work order
     */
    @Override
    public long getReferenceInternalId() {
        // Reports the parent work order's id rather than the form's own id as the reference
        // internal id.
        return getWorkOrderId();
    }

    public FormData(long id, Long serverId, long workOrderId, long formDefinitionId, MapGeometry geometry,
                    String summaryJson, Status status, List<FormAttributeData> attributes,
                    Collection<AttachmentData> attachments, Collection<AttachmentData> signatures,
                    Collection<AttachmentData> removedAttachments, boolean bulkData, Double posX, Double posY) {

        // The status goes to the base class first; the attachment, signature, removed-attachment,
        // bulk-data and position values are stored into inherited fields, since this class
        // declares no fields for them.
        super(status);

        this.workOrderId = workOrderId;
        this.formDefinitionId = formDefinitionId;
        setId(id);
        setServerId(serverId);
        // Ids are set on the object before AbstractIdentityModel.assertIds checks the form's id
        // pair and the work order id, so the object is built even if a check then throws.
        AbstractIdentityModel.assertIds(id, serverId);
        AbstractIdentityModel.assertIds(workOrderId, null);
        this.geometry = geometry;
        this.summaryJson = summaryJson;
        this.attributes = attributes;
        this.attachments = attachments;
        this.signatures = signatures;
        this.removedAttachments = removedAttachments;
        this.bulkData = bulkData;
        this.posX = posX;
        this.posY = posY;
    }

    @Override
    public String toString() {
        return "formDefinitionId" + formDefinitionId + " id: " + getId() + " serverId: " + getServerId();
    }

    public long getWorkOrderId() {
        return workOrderId;
    }

    public void setWorkOrderId(long workOrderId) {
        this.workOrderId = workOrderId;
    }

    public long getFormDefinitionId() {
        return formDefinitionId;
    }

    public MapGeometry getGeometry() {
        return geometry;
    }

    public String getSummaryJson() {
        return summaryJson;
    }

    public List<FormAttributeData> getAttributes() {
        return attributes;
    }

    /**
     * Returns true when an existing row was updated and false when a new row was inserted. An
     * audit is written only when explicitSave is true and the form was newly inserted or promoted
     * from a draft; draft saves and edits of an existing complete form skip it.
     */
    @Override
    public boolean save(final boolean explicitSave) throws DataStoreException {

        try {
            // The whole decision and all writes run in one callInTransaction call; any exception
            // from inside, including the audit insert, is rethrown as DataStoreException.
            return FormTable.TABLE.callInTransaction(false, new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    boolean updated = false;
                    // Both lookups happen before branching because the non-draft path needs to
                    // know about the DRAFT copy and the COMPLETE copy at the same time.
                    FormData existingDraftForm = findByIdAndStatus(getId(), getServerId(),
                            FormData.Status.DRAFT);
                    FormData existingCompleteForm = findByIdAndStatus(getId(), getServerId(),
                            FormData.Status.COMPLETE);

                    // For a draft, only the DRAFT row is considered: it is inserted when absent,
                    // otherwise updated with the status filter so a COMPLETE row with the same id
                    // stays untouched.
                    if (getStatus() == FormData.Status.DRAFT) {
                        // Explicitly creating a draft
                        if (existingDraftForm == null) {
                            insert();
                        } else {
                            update(true);
                            updated = true;
                        }
                        // Draft saves return here and never reach the audit block.
                        return updated;
                    } else {
                        // We have a new complete form being saved
                        if (existingCompleteForm != null) {
                            // We have a complete form already - must be an edit
                            // Delete draft if explicitly saving
                            if (existingDraftForm != null && explicitSave) {
                                // On an explicit save of an edited complete form, the stored draft
                                // and its attributes and attachments are removed first. The
                                // following unfiltered update then matches the remaining row with
                                // this id.
                                existingDraftForm.delete();
                                update(false);
                            } else {
                                // Without an explicit save, or when there is no draft, the update
                                // is limited to the row whose status equals this form's status.
                                update(true);
                            }
                            updated = true;
                            // Editing an existing complete form returns early, so no CREATE_FORM
                            // audit is written for edits.
                            return updated;
                        } else if (existingDraftForm != null) {
                            // We have to update the draft - the complete form won't exist yet
                            update(false);
                            // The unfiltered update above matched the stored draft row by id
                            // alone, even though this form's status differs. The draft is promoted
                            // instead of a second row being inserted, and the code then falls
                            // through to the audit.
                            updated = true;
                        } else {
                            // Create a complete form
                            insert();
                        }
                    }

                    // Reached only when a draft was promoted or a new non-draft form was inserted.
                    if (explicitSave) {
                        FormDefinitionData formDefinitionData =
                                ConfigData.getFormDefinition(getFormDefinitionId());
                        DomainItem domainItem = DomainItem.findById(getWorkOrderId());
                        String auditMsg = null;
                        // When the work order has a parent item, the audit text is prefixed with
                        // the item's display name; for example "Pump 4" and form "Inspection" give
                        // "Pump 4 - Inspection", otherwise just "Inspection".
                        Long id = DomainItemRelationship.getParentId(getWorkOrderId());
                        if (id != null) {
                            auditMsg = domainItem.getDisplayName() + " - " + formDefinitionData.getName();
                        } else {
                            auditMsg = formDefinitionData.getName();
                        }
                        // Uses FormData.this because plain this here is the anonymous Callable,
                        // not the form.
                        new Audit(FormData.this,
                                AuditType.Name.CREATE_FORM,
                                State.getInstance().getCurrentUserId(),
                                new Date(),
                                auditMsg).insert();
                    }

                    return updated;
                }
            });
        } catch (Exception ex) {
            throw new DataStoreException(ex);
        }
    }

    @Override
    protected BaseDomainItem _findByIdAndStatus(Long internalId, Long serverId,
                                                                                    Status complete) throws DataStoreException {
        // Delegates to the public static finder so the base class can look up existing copies by
        // id and status.
        return findByIdAndStatus(internalId, serverId, complete);
    }

    @Override
    protected void insert() throws DataStoreException {
        LogUtils.i("Inserting form " + toString() + " status " + getStatus());
        // The form row is written before its children, and every attribute is given getId() as its
        // form id before it is inserted; attachments are inserted last.
        FormTable.TABLE.insertOrThrow(this);
        if (attributes != null) {
            for (FormAttributeData attribute : attributes) {
                attribute.setFormId(getId());
                attribute.insert();
            }
        }

        insertAttachments();
    }

    @Override
    protected void update(boolean filterStatus) throws DataStoreException {
        LogUtils.i("Updating form " + toString() + " status " + getStatus() + " filter status " + filterStatus);
        String where;
        String[] whereArgs;
        // With filterStatus the update matches only the row whose id and status both equal this
        // form's, so a DRAFT and a COMPLETE row sharing an id are kept apart; without it, any row
        // with the id matches.
        if (filterStatus) {
            where = FormColumn.ID + " = ? AND  " +
                    FormColumn.STATUS + " = ?";
            whereArgs = new String[]{String.valueOf(getId()), getStatus().toString()};

        } else {
            where = FormColumn.ID + " = ?";
            whereArgs = new String[]{String.valueOf(getId())};
        }

        // The form row is updated from the values built by FormTable.TABLE.setItem before
        // attributes and attachments are saved with the same filter flag.
        FormTable.TABLE.updateSingleItem(false, where, whereArgs,
                FormTable.TABLE.setItem(this, true));

        if (attributes != null) {
            for (FormAttributeData attribute : attributes) {
                attribute.setFormId(getId());
                // Try to update, if that fails the attribute must be new, so we insert it
                if (!attribute.update(filterStatus)) {
                    // An attribute update that reports no match is treated as a new attribute and
                    // inserted, so attributes added since the last save are created here.
                    attribute.insert();
                }
            }
        }

        // Attachments are saved with the same status filter as the form row.
        saveAttachments(filterStatus);

        LogUtils.i("Updating form complete.");
    }

    @Override
    public void delete() {
        // Removes only the row with this form's current status, together with that status's
        // attributes and attachments.
        delete(getId(), getStatus());
    }

    /**
     * Builds the same audit message as save, including the parent display-name prefix, and records
     * it with the CREATE_FORM audit type.
     */
    @Override
    protected void auditUpdate() {
        FormDefinitionData formDefinitionData =
                ConfigData.getFormDefinition(getFormDefinitionId());
        DomainItem domainItem = DomainItem.findById(getWorkOrderId());
        String auditMsg = null;
        Long id = DomainItemRelationship.getParentId(getWorkOrderId());
        if (id != null) {
            auditMsg = domainItem.getDisplayName() + " - " + formDefinitionData.getName();
        } else {
            auditMsg = formDefinitionData.getName();
        }
        new Audit(FormData.this,
                AuditType.Name.CREATE_FORM,
                State.getInstance().getCurrentUserId(),
                new Date(),
                auditMsg).insert();
    }

    /**
     * Deletes the form with the given id and status together with its attributes and attachments,
     * and its audits when the form is complete.
     *
     * @param formId - the formId to delete
     * @param status - the status of the form
     * @return whether the form was deleted
     */
    public static boolean delete(long formId, Status status) {
        // The id-and-status condition lets a DRAFT copy be deleted while a COMPLETE copy with the
        // same id survives, as save relies on when discarding a draft.
        String formIdStatusWhere = FormColumn.ID + " = ? AND " + FormColumn.STATUS + " = ?";
        String[] formIdStatusArgs = {
                String.valueOf(formId), status.toString()
        };

        // Child attribute and attachment rows for the same id and status are removed before the
        // form row itself.
        FormAttributeData.delete(formId, status);
        AttachmentData.delete(formId, status);

        // Delete any Audits for this form
        if (status == Status.COMPLETE) {
            // Audits referencing this id are removed only when a COMPLETE form is deleted;
            // deleting a draft keeps them.
            Audit.deleteByReferenceInternalId(formId);
        }

        // The result reports only whether the form row was deleted, not the child deletions.
        return FormTable.TABLE.deleteSingleItem(formIdStatusWhere, formIdStatusArgs);
    }

    public void markForDelete() {
        // Passes the work order id as the domain item id used for the audit message and, for
        // unsynced forms, the audit reference.
        markForDelete(getId(), getFormDefinitionId(), getWorkOrderId(), getServerId());
    }


    public static void markForDelete(long id, long formDefinitionId, long doaminItemId, Long serverId) {
        LogUtils.i("Marking form for deletion: " + id);
        String where;
        String[] whereArgs;
        // A non-null server id takes priority for matching. Either way only the COMPLETE row is
        // switched, so any DRAFT copy keeps its status.
        if (serverId != null) {
            where = FormColumn.SERVER_ID + " = ? AND  " +
                    FormColumn.STATUS + " = ?";
            whereArgs = new String[]{String.valueOf(serverId), Status.COMPLETE.toString()};
        } else {
            where = FormColumn.ID + " = ? AND  " +
                    FormColumn.STATUS + " = ?";
            whereArgs = new String[]{String.valueOf(id), Status.COMPLETE.toString()};
        }
        ContentValues contentValues = new ContentValues();

        // Only the status column is written, changing the row to DELETED instead of removing it;
        // findDeletedForms later returns such rows.
        DbUtils.put(contentValues, FormColumn.STATUS, Status.DELETED.toString());
        FormTable.TABLE.updateSingleItem(false, where, whereArgs,
                contentValues);


        // The audit text follows the same parent-prefix rule as save and auditUpdate.
        FormDefinitionData formDefinitionData =
                ConfigData.getFormDefinition(formDefinitionId);
        DomainItem domainItem = DomainItem.findById(doaminItemId);
        String auditMsg = null;
        Long id2 = DomainItemRelationship.getParentId(doaminItemId);
        if (id2 != null) {
            auditMsg = domainItem.getDisplayName() + " - " + formDefinitionData.getName();
        } else {
            auditMsg = formDefinitionData.getName();
        }
        // Posted as sticky, so an event bus subscriber registered after this call still receives
        // the latest deletion event.
        EventBus.getDefault().postSticky(new FormDeletedEvent());

        // A synced form is audited against its own id; an unsynced one is audited against the
        // domain item id instead.
        if (FormData.hasBeenSynced(id)) {
            new Audit(REFERENCE_CLASS, id,
                    AuditType.Name.DELETE_FORM,
                    State.getInstance().getCurrentUserId(),
                    new Date(),auditMsg).insert();
        } else {
            new Audit(REFERENCE_CLASS, doaminItemId,
                    AuditType.Name.DELETE_FORM,
                    State.getInstance().getCurrentUserId(),
                    new Date(),auditMsg).insert();
        }

    }

    /**
     * Deletes all forms associated with parent WorkOrderId
     */
    public static void deleteByWorkOrderId(final long workOrderId) throws DataStoreException {
        try {
            // The work order id is checked before the transaction starts; any failure, including
            // this check, is rethrown as DataStoreException.
            AbstractIdentityModel.assertIds(workOrderId, null);
            // Attributes for the work order are removed before the form rows, inside one
            // transaction. The form rows are matched by work order only, so every status and bulk
            // flag is deleted.
            FormTable.TABLE.callInTransaction(false, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    FormAttributeData.deleteByWorkOrderId(workOrderId);
                    FormTable.TABLE.delete(false, FormColumn.WORKORDER_ID
                            + " = ?", new String[]{String.valueOf(workOrderId)});
                    return null;
                }
            });

        } catch (Exception ex) {
            throw new DataStoreException(ex);
        }
    }

    /**
     * @return all deleted forms except those of the historic forms work order
     */
    public static List<FormData> findDeletedForms() {
        // Excludes the work order id that deleteExistingHistoricForms treats as holding historic
        // forms; IS NOT also keeps rows whose work order is null.
        String where = FormColumn.STATUS + " = ? AND " + FormColumn.WORKORDER_ID + " is not " + -9223372036854775698L;

        String[] whereArgs = {Status.DELETED.toString()};
        return FormTable.TABLE.query(where, whereArgs);
    }

    /**
     * @return all forms with a given status
     */
    public static List<FormData> findByStatus(Status status) {
        String where = FormColumn.STATUS + " = ?";

        String[] whereArgs = {status.toString()};
        return FormTable.TABLE.query(where, whereArgs);
    }

    /**
     * Find a form by internal id.
     *
     * @return a single form with the given id in the given state
     */
    public static FormData findByIdAndStatus(long id, Status status) {
        // Boxes the id and passes no server id, so the lookup always uses the internal id branch.
        return findByIdAndStatus(Long.valueOf(id), null, status);
    }

    /**
     * @param formid
     * @return whether the form has a server id, i.e. has been synced
     */
    public static boolean hasBeenSynced(long formid) {
        // True only when a row with this internal id has a non-null server id; the row's status is
        // not checked.
        return FormTable.TABLE.exists(false, "id = ? AND server_id is not null", new String[]{
                String.valueOf(formid)
        });
    }

    public static FormData findByFormType(String formType) {
        String whereFormDefinition = FormDefinitionColumn.FORM_TYPE + " = ?";
        String[] formTypeColumn = {
                formType
        };
        FormDefinitionData definition =
                FormDefinitionTable.TABLE.querySingleItem(false, whereFormDefinition, formTypeColumn);
        // Returns null when no definition has the given form type, without querying forms.
        if (definition == null) {
            return null;
        }

        // Looks for a COMPLETE form of the matched definition; no work order condition is applied.
        String formId = FormColumn.FORMDEFINITION_ID + " = ? AND " + FormColumn.STATUS + " = ?";
        String[] formIdColumn = {
                String.valueOf(definition.getId()), Status.COMPLETE.toString()
        };
        return FormTable.TABLE.querySingleItem(formId, formIdColumn);
    }

    /**
     * Find a form by id and or server Id.
     * The id or serverId is specified by the parameters. Only one should be non-null
     *
     * @return a single form with the given id and/or server id in the given state
     */
    public static FormData findByIdAndStatus(Long id, Long serverId, Status status) {
        String where;
        String[] whereArgs;
        // When both ids are given, the internal id wins and the server id is ignored.
        if (id != null) {
            where = FormColumn.ID + " = ? AND " + FormColumn.STATUS + " = ?";
            whereArgs = new String[]{String.valueOf(id), status.toString()};
        } else if (serverId != null) {
            where = FormColumn.SERVER_ID + " = ? AND " + FormColumn.STATUS + " = ?";
            whereArgs = new String[]{String.valueOf(serverId), status.toString()};
        } else {
            // Throws when both ids are null, since there would be nothing to match on.
            throw new RuntimeException("FormData.findByIdAndStatus requires id or serverId");
        }
        return FormTable.TABLE.querySingleItem(where, whereArgs);
    }

    /**
     * @return list of forms that match the form ids and match the given status
     */
    public static List<FormData> findByIdsAndStatus(Collection<Long> formIdMatches, Status status) {
        // Matches any of the given internal ids, with the status supplied as the single bound
        // argument for the extra condition.
        return FormTable.TABLE.query(false, FormColumn.ID, formIdMatches,
                " AND " + FormColumn.STATUS + " = ?",
                Collections.singleton(status));
    }

    /**
     * @return A hashmap of all forms for a given workorder grouped by their formdefinition Id and
     * the form Id or server id which ever is available. The form Id and server Id should not both
     * be available.
     */
    public static HashMap<FormKey, FormData> findByWorkOrderIdAndStatus(long workOrderId,
                                                                        Status status) {
        AbstractIdentityModel.assertIds(workOrderId, null);
        // The default key groups forms by definition id and effective id, so a synced form is
        // keyed by its server id.
        return findByWorkOrderIdAndStatus(workOrderId, status, new KeyGen<FormKey, FormData>() {
            @Override
            public FormKey getKey(FormData item) {
                return new FormKey(item.getFormDefinitionId(), item.getId(), item.getServerId());
            }
        });
    }

    /**
     * @return A hashmap of all forms for a given workorder grouped by their key.
     */
    public static HashMap<FormKey, FormData> findByWorkOrderIdAndStatus(long workOrderId,
                                                                        Status status, KeyGen<FormKey, FormData> keyGen) {
        AbstractIdentityModel.assertIds(workOrderId, null);
        String where;
        String[] whereArgs;
        // A null status drops the status condition and returns forms of every status for the work
        // order.
        if (status != null) {
            where = FormColumn.WORKORDER_ID + " = ? AND " + FormColumn.STATUS + " = ?";
            whereArgs = new String[]{String.valueOf(workOrderId), status.toString()};
        } else {
            where = FormColumn.WORKORDER_ID + " = ?";
            whereArgs = new String[]{String.valueOf(workOrderId)};
        }
        // Forms are collected into a fresh HashMap keyed by keyGen; forms that produce equal keys
        // collide, and only one remains.
        return FormTable.TABLE.query(new HashMap(), false, where, whereArgs, keyGen);
    }

    /**
     * @return all forms for the given work orders that match the given status
     */
    public static List<FormData> findByWorkOrderIdsAndStatus(List<Long> workOrderIdMatches,
                                                             Status status) {
        return findByWorkOrderIdsAndStatus(workOrderIdMatches, status, false);
    }

    /**
     * @return all forms for the given work orders that match the given status; bulk data forms
     * are only included when bulkData is true
     */
    public static List<FormData> findByWorkOrderIdsAndStatus(List<Long> workOrderIdMatches,
                                                             Status status,
                                                             boolean bulkData) {
        // True gives "BULK_DATA IN (1, 0)", which admits both kinds, and false gives "IN (0)",
        // which admits only non-bulk forms.
        String bulkDataString = bulkData ? "(1, 0)" : "(0)";
        return FormTable.TABLE.query(false, FormColumn.WORKORDER_ID, workOrderIdMatches,
                " AND " + FormColumn.STATUS + " = ? AND " + FormColumn.BULK_DATA + " IN " + bulkDataString,
                Collections.singleton(status));
    }

    /**
     * @return all forms for the given work order that match the given status and bulkData flag
     */
    public static List<FormData> findByWorkOrderIdAndStatusAndBulkData(long workOrderIdMatch,
                                                                       Status status,
                                                                       boolean bulkDataFlag) {
        // Unlike the list overload, this compares bulk data with equality, so true returns only
        // bulk forms.
        String bulkDataString = bulkDataFlag ? "1" : "0";
        return FormTable.TABLE.query(false, FormColumn.WORKORDER_ID,
                Collections.singletonList(workOrderIdMatch),
                " AND " + FormColumn.STATUS + " = ? AND " + FormColumn.BULK_DATA + " = " + bulkDataString,
                Collections.singleton(status));
    }

    public static List<FormData> findByWorkOrderIdAndStatusAndBulkDataAndXandY(long workOrderIdMatch,
                                                                               Status status,
                                                                               boolean bulkDataFlag,
                                                                               double xStart,
                                                                               double yStart,
                                                                               double xEnd,
                                                                               double yEnd) {
        String bulkDataString = bulkDataFlag ? "1" : "0";
        // All four bounds are inclusive and are appended as literal numbers; for example xStart
        // 10.5 adds "pos_x >= 10.5". Callers must pass start values no greater than end values, or
        // nothing matches.
        String positionXYString =
                " AND pos_x >= " + xStart +
                        " AND pos_x <= " + xEnd +
                        " AND pos_y >= " + yStart +
                        " AND pos_y <= " + yEnd;
        return FormTable.TABLE.query(false, FormColumn.WORKORDER_ID,
                Collections.singletonList(workOrderIdMatch),
                " AND " + FormColumn.STATUS + " = ? AND " + FormColumn.BULK_DATA + " = " + bulkDataString + positionXYString,
                Collections.singleton(status));
    }

    /**
     * @return the form for the given work order that matches the given status and form server id
     */
    public static FormData findByFormIdAndWorkOrderIdsAndStatus(Long formServerId, Long workOrderId,
                                                                Status status) {

        // Matches by server id, work order and status together.
        return FormTable.TABLE.querySingleItem(FormColumn.SERVER_ID + " = ? AND " +
                        FormColumn.WORKORDER_ID + " = ? AND " +
                        FormColumn.STATUS + " = ? ", new String[]{
                String.valueOf(formServerId),
                String.valueOf(workOrderId),
                status.toString()
        });
    }

    /**
     * @return the form for the given form definition, work order and status
     */
    public static FormData findByFormDefinitionIdAndWorkOrderIdAndStatus(long formDefinitionId, long workOrderId,
                                                                         Status status) {
        String where = FormColumn.FORMDEFINITION_ID + " = ? AND " + FormColumn.WORKORDER_ID + " = ? AND " +
                FormColumn.STATUS + " = ?";
        String[] whereArgs = {
                String.valueOf(formDefinitionId), String.valueOf(workOrderId), status.toString()
        };

        return FormTable.TABLE.querySingleItem(where, whereArgs);

    }

    /**
     * @return the complete form for the given form definition and server id
     */
    public static FormData findByFormDefinitionIdAndServerId(long formDefinitionId, long serverId) {
        // Always restricted to COMPLETE rows.
        String where = FormColumn.FORMDEFINITION_ID + " = ? AND " + FormColumn.SERVER_ID + " = ? AND " +
                FormColumn.STATUS + " = ?";
        String[] whereArgs = {
                String.valueOf(formDefinitionId), String.valueOf(serverId), Status.COMPLETE.toString()
        };

        return FormTable.TABLE.querySingleItem(where, whereArgs);

    }

    /**
     * @return all form Ids that match the given status for the work order Ids specified
     */
    public static List<Long> findFormIdsForWorkOrderIdAndStatus(List<Long> workOrderIdMatches,
                                                                Status status) {
        // The status is written into the SQL text using its enum name, while the work order ids
        // fill the token placeholder from CommonConfigTable.
        return FormTable.TABLE.queryIds(false, FormColumn.ID,
                FormColumn.STATUS + " = '" + status.name() +
                        "' AND " + FormColumn.WORKORDER_ID + " IN ( " + CommonConfigTable.WHERE_TOKENS_PLACEHOLDER + ") ",
                workOrderIdMatches);
    }

    public static FormData findDraftWithNoCompleteByFormDefinitionIdAndWorkOrderId(
            long formDefinitionId,
            long workOrderId) {
        // The correlated subquery names the table directly; outer references to customform.id work
        // only if the outer query runs on the table of that name, the same name countByWorkOrderId
        // queries.
        String tableFormatName = "customform";

        // Finds a draft for the definition and work order for which no row with the same id has
        // COMPLETE status, meaning a draft that has never been completed.
        String where = FormColumn.FORMDEFINITION_ID + " = ? AND "
                + FormColumn.WORKORDER_ID + " = ? AND "
                + FormColumn.STATUS + " = ? AND "
                + " NOT EXISTS ("
                + "      SELECT 1 FROM " + tableFormatName + " sub"
                + "      WHERE sub.id = " + tableFormatName + ".id "
                + "      AND sub." + FormColumn.STATUS + " = ?"
                + ")"
                ;

        // Argument order must match placeholder order: the outer status is DRAFT and the subquery
        // status is COMPLETE.
        String[] whereArgs = {
                String.valueOf(formDefinitionId),
                String.valueOf(workOrderId),
                Status.DRAFT.toString(),
                Status.COMPLETE.toString(),
        };

        return FormTable.TABLE.querySingleItem(where, whereArgs);
    }

    /**
     * @return the number of non bulk data forms that match the given work order id and status
     */
    public static int countByWorkOrderId(long workOrderId, Status status) {
        AbstractIdentityModel.assertIds(workOrderId, null);
        SQLiteDatabase db = FormTable.TABLE.getReadableDatabase(false);
        Cursor cursor = null;
        try {
            // Counts rows directly on the database handle, excluding bulk-data forms.
            cursor = db.query("customform", new String[]{
                            "COUNT(*)"}, FormColumn.WORKORDER_ID + " = ? AND " +
                            FormColumn.STATUS + " = ? AND " + FormColumn.BULK_DATA + " = 0",
                    new String[]{
                            String.valueOf(workOrderId), status.toString()
                    }, null, null, null);
            // COUNT(*) returns exactly one row, so moving to it needs no empty check.
            cursor.moveToNext();
            // Guards against a null count column by returning zero.
            if (cursor.isNull(0)) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            // The cursor is closed even when the query or read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void deleteExistingHistoricForms(){

        // historic forms are stored under this work order id
        final int forms = countByWorkOrderId(-9223372036854775698L, Status.COMPLETE);
        // The check counts only COMPLETE non-bulk forms, but when it is positive every form under
        // the historic work order id is deleted.
        if (forms > 0) {
            try {
                deleteByWorkOrderId(-9223372036854775698L);
            } catch (DataStoreException e) {
                // Deletion failures are logged rather than rethrown, so callers continue as if
                // nothing failed.
                LogUtils.e("Exception in deleting historic forms" +
                        e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a map of maplayer to form for all the form in the provided form list
     * for eSRI attachments
     *
     * @param forms the forms to map
     * @return map of each map layer to its forms
     */
    public static Map<MapLayer, List<FormData>> getEsriFormInfoMapForAttachments(List<FormData> forms) {

        // Groups forms by MapLayer using a HashMap, so grouping depends on MapLayer's equality;
        // forms keep their input order within each list.
        Map<MapLayer, List<FormData>> formInfoMap = new HashMap<>();

        for (FormData form : forms) {

            // Null entries are logged and skipped instead of failing the whole list; the list
            // itself must not be null.
            if (form == null) {
                LogUtils.e("Ignoring unexpected null form");
                continue;
            }

            Long serverId = form.getServerId();
            // Forms without a server id are skipped without logging, since they have not been
            // synced.
            if (serverId == null) {
                continue;
            }

            final long formDefinitionId = form.getFormDefinitionId();
            MapLayer mapLayer = ConfigData.formDefinitionMapLayers.get(formDefinitionId);
            // The layer comes from the cached map of form definition id to layer; missing entries
            // are logged and the form is skipped.
            if (mapLayer == null) {
                LogUtils.e("Ignoring unexpected form definition " + formDefinitionId + " with no map layer for form " + serverId);
                continue;
            }

            final String layerUrl = mapLayer.getLayerUrl();
            FeatureLayerDefinitionData featureLayerDefinitionData =
                    ConfigDataKt.getFeatureLayerDefinition(layerUrl, mapLayer.getWebMapLayerId());

            // The feature layer definition is looked up by the layer URL together with the web map
            // layer id.
            if (featureLayerDefinitionData == null) {
                LogUtils.e("Cannot find feature layer definition for '" + layerUrl + "'");
                continue;
            }

            // Layers that disallow attachments are logged at info level and left out of the map
            // entirely.
            if (!featureLayerDefinitionData.isAllowAttachments()) {
                LogUtils.i("Feature layer " + mapLayer +
                        " for form " + serverId + " does not support attachments");
                continue;
            }

            // Creates the list the first time a layer is seen, then appends each later form to it.
            List<FormData> formInfos = formInfoMap.get(mapLayer);
            if (formInfos == null) {
                formInfos = new ArrayList<>();
                formInfoMap.put(mapLayer, formInfos);
            }

            formInfos.add(form);
        }

        return formInfoMap;
    }

    /**
     * Returns Creation date value of form. Gets the creation date attribute, from the form attributes table
     * based on the attribute definition column name.
     *
     * @return - creation date value of form
     */
    public String getCreationDateColumnValue() {
        FormAttributeData creationDateFormAttribute = null;
        AttributeDefinition creationDateAttributeDefinition = null;
        // Reads this form's COMPLETE attributes whatever this instance's own status is, keyed by
        // attribute definition id.
        Map<Long, FormAttributeData> id2formAttribute = FormAttributeData.findByFormIdAndStatus(
                getId(),
                Status.COMPLETE);

        for (Map.Entry<Long, FormAttributeData> entry : id2formAttribute.entrySet()) {

            final AttributeDefinition attributeDefinition = AttributeDefinition.findById(false,
                    getFormDefinitionId(), entry.getKey());

            String columnName = attributeDefinition.getColumnName();

            // Stops at the first attribute whose definition column equals
            // CREATION_DATE_COLUMN_NAME.
            if (columnName.equals(CREATION_DATE_COLUMN_NAME)) {
                creationDateAttributeDefinition = attributeDefinition;
                creationDateFormAttribute = entry.getValue();
                break;
            }
        }

        if (creationDateFormAttribute != null && creationDateAttributeDefinition != null) {

            // The stored string is parsed by TypeDate and then formatted by the attribute's own
            // type, so the display format follows the attribute definition.
            Date dateObj = TypeDate.fromString(creationDateFormAttribute.getValue());

            final String displayString =
                    creationDateAttributeDefinition.getBaseAbstractType().
                            getDisplayString(creationDateAttributeDefinition, dateObj);

            return displayString;
        }
        // Returns an empty string when no creation date attribute exists.
        return "";
    }


    /**
     * Moves forms from a temporary domain item id to its replacement, updating both each object
     * and its work order column, matched by row id.
     */
    public static void updateFormDomainItemId(long tempId, long newDomainItemId) {

        // The two-argument overload passes bulkData false, so only COMPLETE non-bulk forms are
        // moved; drafts and bulk forms keep the temporary id.
        List<FormData> formData = findByWorkOrderIdsAndStatus(Collections.singletonList
                (tempId), FormData.Status.COMPLETE);

        for (FormData data : formData) {
            data.setWorkOrderId(newDomainItemId);
            FormTable.TABLE.updateSingleId(false, FormColumn.ID, data.getId(),
                    FormColumn.WORKORDER_ID, newDomainItemId);
        }
    }


}
