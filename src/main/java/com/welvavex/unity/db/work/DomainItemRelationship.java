/*
 * Maps one row of the domainItemRelationship table, which links a parent domain item to a child
 * with an optional attribute definition, a status and a link type, and gathers static lookups and
 * counts around it. Instances are filled through chainable setters and compared by all five
 * columns. Every static query runs through the shared TABLE object. The four count methods bind
 * their arguments as strings, some read the customform and workorder tables too, and each one logs
 * an SQLException and returns 0.
 */
package com.welvavex.unity.db.work;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.db.config.sql.GenericWorkTable;
import com.welvavex.unity.forms.CustomFieldPage;
import com.welvavex.unity.forms.FormManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sqlite.database.SQLException;

/**
 * Represents relation between domain items.
 * <p>Domain items can be related in two ways:
 * <ul>
 *     <li>explicitly - child is a part of parent (e.g. pole related to a road segment),</li>
 *     <li>implicitly - child is a parent custom attribute value (e.g. work order related to a pole).</li>
 * </ul></p>
 */
@Table(postCreateTableSql =
        "CREATE INDEX iDomainItemRelationshipParent on domainItemRelationship(parentDomainItem); " +
        "CREATE INDEX iDomainItemRelationshipChild on domainItemRelationship(childDomainItem);" +
        "CREATE INDEX iDomainItemRelationshipStatus on domainItemRelationship(status);")
public class DomainItemRelationship
{
    /**
     * Single table object used by every static query in this class; it is built from this class
     * together with the string "childDomainItem ASC".
     */
    public static final GenericWorkTable<DomainItemRelationship> TABLE = new GenericWorkTable<>(DomainItemRelationship.class, "childDomainItem ASC");

    @Column(type = SqliteType.INTEGER, nullable = false)
    private long parentDomainItem;

    /**
     * Nullable column; queryByParentAndAttributeId, getChildIdsByParentAttributeDefinitionId and
     * getChildCount filter on it.
     */
    @Column(type = SqliteType.INTEGER)
    private Long parentAttributeDefinition;

    @Column(type = SqliteType.INTEGER, nullable = false)
    private long childDomainItem;

    /**
     * Stored as TEXT; getFormCount binds Status values by their enum name.
     */
    @Column(type = SqliteType.TEXT, nullable = false)
    private BaseDomainItem.Status status;

    @Column(type = SqliteType.INTEGER)
    private Integer linkType;

    public long getParentDomainItem() {
        return parentDomainItem;
    }

    public DomainItemRelationship setParentDomainItem(long parentDomainItem) {
        this.parentDomainItem = parentDomainItem;
        return this;
    }

    public Long getParentAttributeDefinition() {
        return parentAttributeDefinition;
    }

    public DomainItemRelationship setParentAttributeDefinition(Long parentAttributeDefinition) {
        this.parentAttributeDefinition = parentAttributeDefinition;
        return this;
    }

    public long getChildDomainItem() {
        return childDomainItem;
    }

    public DomainItemRelationship setChildDomainItem(long childDomainItem) {
        this.childDomainItem = childDomainItem;
        return this;
    }

    public BaseDomainItem.Status getStatus() {
        return status;
    }

    public DomainItemRelationship setStatus(BaseDomainItem.Status status) {
        this.status = status;
        return this;
    }

    public Integer getLinkType() {
        return linkType;
    }

    public void setLinkType(Integer linkType) {
        this.linkType = linkType;
    }

    /**
     * Finds parent connected to child domain item.
     */
    public static Long getParentId(long domainItemId) {
        // MIN collapses several parent rows for one child into a single id, so parents 7 and 12
        // yield 7; with no matching row, SQL MIN yields NULL.
        return TABLE.rawQueryForLong(false,
                "SELECT MIN(parentDomainItem) FROM domainItemRelationship WHERE childDomainItem = ?",
                new String[]{String.valueOf(domainItemId)});
    }

    /**
     * Finds parents connected to child domain items.
     */
    public static List<Long> getParentIds(List<Long> childIds) {
        // Reads parentDomainItem from the rows whose childDomainItem is in childIds.
        return TABLE.queryIds(false,
                TABLE.getColumn("parentDomainItem"),
                TABLE.getColumn("childDomainItem"),
                childIds);
    }

    /**
     * Passes parentDomainItem both as the column read and the column matched against the list,
     * unlike getParentIds, which matches on childDomainItem.
     */
    public static List<Long> filterParentDomainItems(List<Long> domainItemIds) {
        return TABLE.queryIds(false,
                TABLE.getColumn("parentDomainItem"),
                TABLE.getColumn("parentDomainItem"),
                domainItemIds);
    }

    /**
     * Returns whole relationship rows rather than bare child ids, matched on
     * parentAttributeDefinition against the given list.
     */
    public static List<DomainItemRelationship> getChildIdsByParentAttributeDefinitionId(List<Long> parentAttributeDefinitionIds) {
        return TABLE.query(false,
                TABLE.getColumn("parentAttributeDefinition"),
                parentAttributeDefinitionIds);
    }

    /**
     * Both ids are bound as strings; the parent and the attribute definition must match together.
     */
    public static List<DomainItemRelationship> queryByParentAndAttributeId(long parentDomainItemId, long parentAttributeDefinition) {
        String selection = "parentDomainItem = ? AND parentAttributeDefinition =?";
        String[] selectionArgs = new String[]{String.valueOf(parentDomainItemId), String.valueOf(parentAttributeDefinition)};
        return TABLE.query(false, selection, selectionArgs);
    }

    /**
     * Pure delegation to FormManager.makePageTitle with the same three arguments.
     */
    public static String getPageTitle(CustomFieldPage page, FeatureDetail form, boolean applyProgressAndProblem) {
        return FormManager.makePageTitle(page, form, applyProgressAndProblem);
    }

    public static int getChildCount(long domainItemId, Long attributeDefinitionId, boolean includeTmp) {
        // The opening parenthesis groups the parent tests, so the optional OR cannot bind with the
        // AND that may be added later.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM domainItemRelationship WHERE (parentDomainItem = ?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(domainItemId));
        // With domainItemId 5, attribute 3 and includeTmp true, the SQL becomes "(parentDomainItem
        // = ? OR parentDomainItem = ?) AND parentAttributeDefinition = ?" with args 5, the fixed
        // id and 3.
        if (includeTmp) {
            // also count children of the temporary parent
            sql.append(" OR parentDomainItem = ?");
            args.add(String.valueOf(-9223372036854775688L));
        }
        // Closed before the attribute filter so that the filter applies to both parent
        // alternatives.
        sql.append(")");

        // A null attribute id counts children under any attribute definition, including rows with
        // no attribute definition.
        if (attributeDefinitionId != null) {
            sql.append(" AND parentAttributeDefinition = ?");
            args.add(attributeDefinitionId.toString());
        }

        // The order of args must follow the order of the ? markers appended above.
        String[] selectionArgs = args.toArray(new String[args.size()]);

        try {
            return DomainItemRelationship.TABLE.rawQueryForInt(false, sql.toString(), selectionArgs);
        } catch (SQLException se) {
            LogUtils.e("Error retrieving asset count for work order: " + se.getMessage(), se);
            return 0;
        }
    }

    public static int getValidChildCountForExternalDomainItem(long domainItemId) {
        // Counts workorder rows whose externaldomainitemid matches relateditemid1 of the parent's
        // child work orders whose relatedItemType starts with "classification"; in SQLite, LIKE
        // ignores ASCII case by default.
        String sql = "SELECT COUNT(*) FROM workorder WHERE externaldomainitemid IN (SELECT relateditemid1 FROM workorder WHERE id IN \n" +
                "(SELECT childDomainItem FROM domainitemrelationship WHERE parentDomainItem = ?) AND relatedItemType LIKE 'classification%')";

        String[] selectionArgs = new String[]{String.valueOf(domainItemId)};

        try {
            return DomainItemRelationship.TABLE.rawQueryForInt(false, sql, selectionArgs);
        } catch (SQLException se) {
            LogUtils.e("Error retrieving child count for work order: " + se.getMessage(), se);
            return 0;
        }
    }

    /**
     * Returns the number of forms that have been collected for the specified feature(s)
     * @param featureId is the ID to return associated form count for
     * @return int - number of forms associated with the specified assets
     */
    public static int getFormCount(long featureId) {
        // Counts only COMPLETE forms of the given workorder_id that have bulk_data 0.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM customform WHERE workorder_id = ? AND status = ? AND bulk_data = 0");

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(featureId));
        args.add(BaseDomainItem.Status.COMPLETE.name());

        String[] selectionArgs = args.toArray(new String[args.size()]);

        try {
            return DomainItemRelationship.TABLE.rawQueryForInt(false, sql.toString(), selectionArgs);
        } catch (SQLException se) {
            LogUtils.e("Error retrieving count: " + se.getMessage(), se);
            return 0;
        }
    }

    /**
     * Returns the number of forms that have been collected previously that are not created on the asset.
     * @param featureId is the ID associated with the asset to return the form count for.
     * @return int - number or forms associated with the asset but not created on the asset.
     */
    public static int getHistoricFormCountForFeature(long featureId) {
        // Counts COMPLETE forms under one fixed workorder_id with no form under featureId sharing
        // their server_id; a NULL server_id never matches with ==, so such forms are always
        // counted.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM customform a WHERE workorder_id = ? AND status = ? and " +
                "NOT EXISTS (SELECT * from customform b WHERE b.server_id == a.server_id and b.workorder_id == ?)");

        List<String> args = new ArrayList<>();
        // The first bound argument is a fixed id rather than featureId; featureId is used only
        // inside NOT EXISTS.
        args.add(String.valueOf(-9223372036854775698L));
        args.add(BaseDomainItem.Status.COMPLETE.name());
        args.add(String.valueOf(featureId));

        String[] selectionArgs = args.toArray(new String[args.size()]);

        try {
            return DomainItemRelationship.TABLE.rawQueryForInt(false, sql.toString(), selectionArgs);
        } catch (SQLException e) {
            LogUtils.e("Error retrieving count: " + e.getMessage(), e);
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DomainItemRelationship that = (DomainItemRelationship) o;
        // Primitive ids and the enum are compared with ==, and the two nullable boxed fields with
        // Objects.equals, so two nulls count as equal.
        return parentDomainItem == that.parentDomainItem &&
                childDomainItem == that.childDomainItem &&
                Objects.equals(parentAttributeDefinition, that.parentAttributeDefinition) &&
                status == that.status &&
                Objects.equals(linkType, that.linkType);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal relationships land in the
        // same hash bucket.
        return Objects.hash(parentDomainItem, childDomainItem, parentAttributeDefinition, status, linkType);
    }
}
