package com.welvavex.unity.model.audit;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.model.audit.IAuditable;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.db.config.sql.GenericWorkTable;
import com.welvavex.unity.model.forms.Category;
import com.welvavex.unity.model.work.Sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//@formatter:off
@Table(
    key = "PRIMARY KEY (internalId)",
    overrideColumns = {
        @Column(field="id", nullable = true, type = SqliteType.INTEGER)
    }
)
//@formatter:on
public class Audit extends AbstractModel {

    private static final long serialVersionUID = 2429928073390320602L;

    // The default order is oldest auditDate first. Audits with the same date are ordered by
    // highest internalId first.
    public static final GenericWorkTable<Audit> TABLE = new GenericWorkTable<Audit>(Audit.class, "auditDate ASC, internalId DESC");

    // This is the local primary key. insert() assigns it from Sequence, and equals() and
    // hashCode() depend on it alone.
    @JsonIgnore
    @Column(type = SqliteType.INTEGER, nullable = false)
    private long internalId;

    @JsonIgnore
    @Column
    private String referenceClass;

    @JsonIgnore
    @Column(type = SqliteType.INTEGER)
    private long referenceInternalId;

    // This is stored by its numeric id. The excluded-type filter in
    // findByReferenceInternalIdAndAuditDateStart compares against AuditType.Name ids.
    @Column(nullable = false, type = SqliteType.INTEGER)
    @JsonSerialize(using = Category.CategorySerializer.class)
    private AuditType auditType;

    // This is stored as INTEGER. Date filters bind Date.getTime() milliseconds against it.
    @Column(type = SqliteType.INTEGER)
    private Date auditDate;

    // Null or negative means unknown. Both getUserAccount() and the JSON audit message then fall
    // back to the current user at read time, while the stored value stays unchanged.
    @Column(type = SqliteType.INTEGER)
    private Long userAccount;

    @Column
    private String source;

    @Column
    private String auditMessage;

    /**
     * Contains the source of an audit ('mobile' or 'web')
     */
    public enum Source {
        WEB,
        MOBILE
    }

    /**
     * Simple constructor.
     */
    public Audit() {
        super();
    }

    /**
     * Full constructor to be used when audits for new items are created.
     */
    public Audit(IAuditable auditableItem, AuditType.Name auditTypeName, long userAccountId, Date auditDateTime, String auditMessage) {
        this(auditableItem.getReferenceClass(), auditableItem.getReferenceInternalId(), auditTypeName, userAccountId, auditDateTime, auditMessage);
    }

    /**
     * Full constructor to be used when audits for new items are created.
     */
    public Audit(String referenceClass, long referenceInternalId, AuditType.Name auditTypeName, long userAccountId, Date auditDateTime, String auditMessage) {
        this.referenceClass = referenceClass;
        this.referenceInternalId = referenceInternalId;
        auditType = new AuditType(auditTypeName);
        userAccount = userAccountId;
        auditDate = auditDateTime;
        this.auditMessage = auditMessage;
        // Audits built by these constructors are always marked MOBILE.
        this.source = Source.MOBILE.name();
    }

    // The server id is hidden from JSON. getServerOrInternalId() publishes "id" in its place.
    @JsonIgnore
    @Override
    public Long getId() {
        return super.getId();
    }

    @JsonProperty("id")
    public long getServerOrInternalId() {
        // Unsynced audits have a null server id and fall back to the local key. With internalId 17
        // and id null, this gives 17.
        return (id == null) ? internalId : id;
    }

    public long getInternalId() {
        return internalId;
    }

    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }

    public String getReferenceClass() {
        return referenceClass;
    }

    public void setReferenceClass(String referenceClass) {
        this.referenceClass = referenceClass;
    }

    public long getReferenceInternalId() {
        return referenceInternalId;
    }

    public void setReferenceInternalId(long referenceInternalId) {
        this.referenceInternalId = referenceInternalId;
    }

    public AuditType getAuditType() {
        return auditType;
    }

    public void setAuditType(AuditType auditType) {
        this.auditType = auditType;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public Long getUserAccount() {
        if (userAccount == null || userAccount.longValue() < 0) {
            // invalid user account id assume current user as fail-safe!
            LogUtils.e("Warning, audit had invalid user account id, assuming current user instead!");
            // The current user is substituted on every call and is never written back to the
            // field.
            return State.getInstance().getCurrentUserId();
        } else {
            return userAccount;
        }
    }

    public void setUserAccount(Long userAccount) {
        this.userAccount = userAccount;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAuditMessage() {
        return auditMessage;
    }

    @JsonProperty("auditMessage")
    public String getAuditMessageWithSubstituedUserId() {
        if (userAccount == null || userAccount.longValue() < 0) {
            // Locale.ENGLISH keeps the digits ASCII. For example, "Updated" with current user 5
            // becomes "Updated [5]".
            return String.format(Locale.ENGLISH, "%1$s [%2$d]", auditMessage, State.getInstance().getCurrentUserId());
        } else {
            return auditMessage;
        }
    }

    public void setAuditMessage(String auditMessage) {
        this.auditMessage = auditMessage;
    }

    // This matches equals(). Every audit not yet inserted has internalId 0, so all such audits are
    // equal to one another.
    @Override
    public int hashCode() {
        // based on the internal id only
        return (int) (internalId ^ (internalId >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        return internalId == ((Audit) obj).internalId;
    }

    /** Saves this instance in the database. */
    public long insert() {
        // A new internalId is taken before every insert, so inserting the same instance twice
        // creates two rows with different keys.
        internalId = Sequence.getNextVal();
        return TABLE.insert(false, this);
    }

    /** Deletes this instance from the database */
    public int delete() {
        return TABLE.delete(false, TABLE.getColumn("internalid"), Collections.singleton(internalId));
    }

    /**
     * Deletes audits associated with the specified reference internal ID.
     * @param referenceInternalId the reference ID that the audit is associated with.
     * @return the number of rows affected
     */
    public static int deleteByReferenceInternalId(long referenceInternalId) {
        return Audit.deleteByReferenceInternalIds(Collections.singleton(referenceInternalId));
    }

    /**
     * Deletes audits associated with the specified reference internal IDs.
     * @param referenceInternalIds the reference IDs that the audits are associated with.
     * @return the number of rows affected
     */
    public static int deleteByReferenceInternalIds(Collection<Long> referenceInternalIds) {
        return TABLE.delete(false, TABLE.getColumn("referenceinternalid"), referenceInternalIds);
    }

    /**
     * Finds the audit with the internal id specified.
     * @param id the internal id to search for
     * @return the found Audit, or <code>null</code> if not found.
     */
    public static Audit findByInternalId(long id) {
        final String whereClause = "internalId = ?";
        final String[] whereArgs = { String.valueOf(id) };
        return TABLE.querySingleItem(false, whereClause, whereArgs);
    }

    /**
     * Gets all the audits for the item specified.
     * @param referenceInternalId the id to find audits for
     * @return the list of found audits, which may be empty
     */
    public static List<Audit> findByReferenceInternalId(long referenceInternalId) {
        return Audit.findByReferenceInternalIdAndAuditDateStart(referenceInternalId, null, false);
    }

    /**
     * Gets all the audits for the item specified, and optionally only the audits at or after <code>auditDateStart</code>.
     * @param referenceInternalId the id to find audits for
     * @param auditDateStart only find audits at or after this date. If <code>null</code> then this filter is ignored.
     * @param unsyncedOnly <code>true</code> to only return unsynced audits; <code>false</code> otherwise.
     * @param auditsExcluded the audits to exclude if any.
     * @return the list of found audits, which may be empty
     */
    public static List<Audit> findByReferenceInternalIdAndAuditDateStart(long referenceInternalId, Date auditDateStart, boolean unsyncedOnly, AuditType.Name... auditsExcluded) {

        StringBuilder selection = new StringBuilder();
        selection.append("referenceInternalId").append(" = ?");

        List<String> whereArgs = new ArrayList<String>();
        whereArgs.add(String.valueOf(referenceInternalId));

        if (auditDateStart != null) {
            // Placeholders are bound by position, so the date argument must be added before any
            // excluded-type arguments.
            selection.append(" AND ").append("auditDate").append(" >= ? ");
            whereArgs.add(String.valueOf(auditDateStart.getTime()));
        }

        // One placeholder is added per excluded type, in the same order as whereArgs. Two types
        // give "NOT IN (?,?) " once the trailing comma is replaced.
        if (auditsExcluded != null && auditsExcluded.length > 0) {
            selection.append(" AND ").append("auditType").append(" NOT IN (");
            for (AuditType.Name excludedAuditType : auditsExcluded) {
                selection.append("?,");
                whereArgs.add(String.valueOf(excludedAuditType.getId()));
            }
            // erase last comma
            selection.replace(selection.length() - 1, selection.length(), ") ");
        }

        if(unsyncedOnly) {
            // A null server id marks an audit not yet synced. updateAuditId() clears this state.
            selection.append(" AND ").append("id").append(" IS NULL");
        }

        return TABLE.query(new ArrayList<Audit>(), false, selection.toString(), whereArgs.toArray(new String[whereArgs.size()]));
    }

    /**
     * <p>Sets the primary id of the audit with the specified internal id.</p>
     *
     * @param internalId
     *            the internal id of the audit to update
     * @param primaryId
     *            the primary id to set
     * @return <code>true</code> if update was successful, <code>false</code> otherwise
     */
    public static boolean updateAuditId(long internalId, long primaryId) {
        ContentValues cv = new ContentValues();
        cv.put("id", primaryId);

        // Setting the server id makes the audit drop out of unsyncedOnly queries.
        return TABLE.updateSingleItem(false, "internalId = ?", new String[] { String.valueOf(internalId)}, cv);
    }

}
