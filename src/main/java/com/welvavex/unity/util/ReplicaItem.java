/*
 * Maps a row of a replica table onto an item object and runs the lookups over such rows. Each item
 * has fixed columns (id, parentId, absolutePath, five display texts, data), plus any other columns
 * kept in a loose ordered map. The item's table details must be set before its URL, equality,
 * attributes or parent and child lookups are used. Static finders parse a query URL into table
 * details, get the table for those details from a shared static cache, and build SQL with bound
 * parameters: by id, by a column value, by parentId, or by text tokens under an absolutePath
 * prefix.
 */
package com.welvavex.unity.util;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.AnyProperty;
import com.welvavex.common.db.AnyPropertyTable;
import com.welvavex.common.db.CollectionAppender;
import com.welvavex.common.db.CommonConfigTable;
import com.welvavex.common.db.DynamicDatabaseTable;
import com.welvavex.common.db.GenericColumn;
import com.welvavex.common.db.KeyGen;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.ArtifactType;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.FieldType;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data structure representing common attributes across two or more tables in one or more Replicas.
 */
@Table
public class ReplicaItem implements AnyProperty<ReplicaItem>, DynamicDatabaseTable.DynamicDatabaseItem, Serializable {

    private static final long serialVersionUID = -2523997690894839512L;

    /**
     * Row key; equals, hashCode, findById, findChildren and getUrl all depend on it, so equals and
     * hashCode need it non-null.
     */
    @Column(id = true)
    private String id;
    @Column
    private String parentId;
    @Column
    private String absolutePath;
    @Column
    private String displayText1;
    @Column
    private String displayText2;
    @Column
    private String displayText3;
    @Column
    private String displayText4;
    @Column
    private String displayText5;
    @Column
    private String data;

    /**
     * Holds every column that has no field of its own; Jackson routes unknown JSON properties into
     * it through the any-setter and writes them back out flat through the any-getter.
     */
    private Map<String, Object> values;

    /**
     * Not a column and not serialised; it names the replica and table the row came from and is
     * needed by getUrl, equals, hashCode and the instance lookups.
     */
    @JsonIgnore
    private ReplicaTableDetails tableDetails;

    public ReplicaItem() {
    }

    public String getId() {
        return id;
    }

    public ReplicaItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getParentId() {
        return parentId;
    }

    public ReplicaItem setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public ReplicaItem setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
        return this;
    }

    public String getDisplayText1() {
        return displayText1;
    }

    public ReplicaItem setDisplayText1(String displayText1) {
        this.displayText1 = displayText1;
        return this;
    }

    public String getDisplayText2() {
        return displayText2;
    }

    public ReplicaItem setDisplayText2(String displayText2) {
        this.displayText2 = displayText2;
        return this;
    }

    public String getDisplayText3() {
        return displayText3;
    }

    public ReplicaItem setDisplayText3(String displayText3) {
        this.displayText3 = displayText3;
        return this;
    }

    public String getDisplayText4() {
        return displayText4;
    }

    public ReplicaItem setDisplayText4(String displayText4) {
        this.displayText4 = displayText4;
        return this;
    }

    public String getDisplayText5() {
        return displayText5;
    }

    public ReplicaItem setDisplayText5(String displayText5) {
        this.displayText5 = displayText5;
        return this;
    }

    public String getData() {
        return data;
    }

    public ReplicaItem setData(String data) {
        this.data = data;
        return this;
    }

    public ReplicaTableDetails getTableDetails() {
        return tableDetails;
    }

    public void setTableDetails(ReplicaTableDetails tableDetails) {
        this.tableDetails = tableDetails;
    }

    public String getUrl() {
        // The item URL is the table's URL with the id appended as is, so tableDetails must be
        // non-null.
        return tableDetails.getUrl() + id;
    }

    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }

    @JsonAnySetter
    public ReplicaItem setValues(final Map<String, Object> values) {
        // Keeps the caller's map itself, so later setValue calls write into that same map.
        this.values = values;
        return this;
    }

    @Override
    @JsonIgnore
    public ReplicaItem setValue(String key, Object value) {
        if (values == null) {
            // Created on first write as a LinkedHashMap, so createAttributes later lists the extra
            // columns in the order they were set.
            values = new LinkedHashMap<String, Object>();
        }
        values.put(key, value);
        return this;
    }

    @JsonIgnore
    public Object getValue(String key) {
        if (values != null) {
            return values.get(key);
        }
        return null;
    }

    /**
     * Reads a property by name, whether it is a mapped column or an extra value, and casts the
     * result to String.
     */
    public String getStringPropertyWithKey(String prop) {
        // Table columns are looked up by lower-cased name, so "DisplayText1" resolves to the
        // displayText1 getter; tableDetails must be set for the table to be found.
        GenericColumn column = (GenericColumn) getTable(tableDetails).getColumn(prop.toLowerCase());
        if (column != null) {
            Method m = column.getGetter();

            try {
                // Calls the mapped getter reflectively on this item; a reflection failure falls
                // through to return null rather than throwing.
                return (String) m.invoke(this);

            } catch (IllegalAccessException e) {
                // suppress
            } catch (InvocationTargetException e) {
                // suppress
            }
            return null;
        }
        // When no mapped column matches, the original-case key is read from the extra values, and
        // a non-String value there fails the cast.
        return (String) getValue(prop);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReplicaItem that = (ReplicaItem) o;

        // Two items are equal when both id and table details match, so the same id in two
        // different tables gives two distinct items.
        if (!id.equals(that.id)) {
            return false;
        }
        return tableDetails.equals(that.tableDetails);

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so the hash stays consistent with it.
        int result = id.hashCode();
        result = 31 * result + tableDetails.hashCode();
        return result;
    }

    /**
     * Builds read-only string attributes for display, keyed by column name, in a fixed order:
     * display texts, then extra values in insertion order, then id, parentId, absolutePath and
     * url.
     */
    public Map<String, CustomFieldData> createAttributes() {
        Map<String, CustomFieldData> attributes = new LinkedHashMap<String, CustomFieldData>();
        createCustomFieldData(attributes, "displayText1", "", displayText1);
        createCustomFieldData(attributes, "displayText2", "", displayText2);
        createCustomFieldData(attributes, "displayText3", "", displayText3);
        createCustomFieldData(attributes, "displayText4", "", displayText4);
        createCustomFieldData(attributes, "displayText5", "", displayText5);

        if (values != null) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                // Null extra values are dropped here; other values are turned into text with
                // String.valueOf.
                if (entry.getValue() != null) {
                    createCustomFieldData(attributes, entry.getKey(), "",
                            String.valueOf(entry.getValue()));
                }
            }
        }

        // Because the map is a LinkedHashMap, an extra value named "id" keeps its earlier position
        // but has its value replaced by the real id here.
        createCustomFieldData(attributes, "id", "", id);
        createCustomFieldData(attributes, "parentId", "", parentId);
        createCustomFieldData(attributes, "absolutePath", "", absolutePath);
        // getUrl is called even when the id is empty, so tableDetails must be set here too.
        createCustomFieldData(attributes, "url", "", getUrl());

        return attributes;
    }

    private void createCustomFieldData(Map<String, CustomFieldData> attributes, String columnName, String aliasName,
            String value) {

        // Empty or null values add no entry, so a field that is unset leaves no blank attribute.
        if (!TextUtils.isEmpty(value)) {
            AttributeDefinition attributeDefinition = new AttributeDefinition();
            attributeDefinition.setVisibility(true);
            attributeDefinition.setType(FieldType.FieldTypeString.toString());
            attributeDefinition.setColumnName(columnName);
            // Every attribute made here is a string field that is visible and neither mandatory
            // nor editable, with an id of -1.
            attributeDefinition.setId(-1L);
            attributeDefinition.setAliasName(aliasName);
            attributeDefinition.setMandatory(false);
            attributeDefinition.setEditable(false);
            CustomFieldData customFieldData = new CustomFieldData(attributeDefinition, value);
            attributes.put(columnName, customFieldData);
        }
    }

    public Map<String, ReplicaItem> findChildren() {
        // Children are rows whose parentId equals this id, compared case-sensitively and keyed by
        // their own ids.
        return findByValues(tableDetails, new String[] {id}, "parentId", true);
    }

    public ReplicaItem findParent() {

        // A root item, with no parentId, returns null without querying.
        if (TextUtils.isEmpty(parentId)) {
            return null;
        }

        Map<String, ReplicaItem> parents = findByValues(tableDetails, new String[] {parentId}, "id", true);

        if (parents.size() > 0) {
            // A parentId that matches several rows is logged, and the first entry in the result
            // map is still returned.
            if (parents.size() > 1) {
                LogUtils.w("Unexpected number of parents, expected exactly one parent for replica item: " + this);
            }
            return parents.values().iterator().next();
        }
        return null;
    }

    /**
     * Gives one table wrapper for each distinct table details key and creates it on first use,
     * sorted by id ascending; reuse depends on how ReplicaTableDetails defines equality.
     */
    public static AnyPropertyTable<ReplicaItem> getTable(ReplicaTableDetails tableDetails) {
        AnyPropertyTable<ReplicaItem> t = tables.get(tableDetails);
        if (t == null) {
            t = new AnyPropertyTable<ReplicaItem>(tableDetails, ReplicaItem.class, "id ASC");
            tables.put(tableDetails, t);
        }
        return t;
    }

    /**
     * Shared cache filled by getTable; a plain HashMap with no locking.
     */
    public static Map<ReplicaTableDetails, AnyPropertyTable<ReplicaItem>> tables =
            new HashMap<ReplicaTableDetails, AnyPropertyTable<ReplicaItem>>();

    /**
     * Splits a query URL into root, artifact, table, column and value; because root is greedy,
     * artifact and table are the last two path segments before the "?".
     */
    private static final Pattern urlQueryPattern =
            Pattern.compile("(?<root>.*/)(?<artifact>.*)/(?<table>.*)\\?(?<column>.*)=(?<value>.*)");

    public static ReplicaQueryDetails fromQueryUrl(String urlStr) {

        // For example "r/x/pipes/main?code=A1" matches with root "r/x/", artifact "pipes", table
        // "main", column "code" and value "A1"; with "code=a=b" the column becomes "code=a" and
        // the value "b".
        Matcher matcher = urlQueryPattern.matcher(urlStr);

        if (matcher.matches()) {

            String baseUrl = matcher.group("root");
            String artifactName = matcher.group("artifact");
            String table = matcher.group("table");
            String column = matcher.group("column");
            String value = matcher.group("value");

            ReplicaTableDetails tableDetails = getReplicaTableDetails(baseUrl, artifactName, table);

            // A URL with the right shape but no resolvable replica file also gives null.
            if (tableDetails == null) {
                return null;
            }

            return new ReplicaQueryDetails(tableDetails, column, value);

        }
        return null;
    }

    /**
     * Finds the replica file for an artifact name and wraps it with the base URL and table name;
     * returns null only when no file is found.
     */
    public static ReplicaTableDetails getReplicaTableDetails(String baseUrl, String artifactName, String table) {
        File latestFile;
        Artifact artifact = Artifact.findByTypeAndName(ArtifactType.Type.Replica, artifactName);

        if (artifact != null) {
            // With a matching artifact, the newest file in its type's folder that matches its
            // file-name pattern is used, and this may be null.
            latestFile = Artifact.getLatestFile(artifact.getArtifactType().getDir(), artifact.getFileNameRegex());
        } else {
            LogUtils.w("No replica artifact found with given name: " + artifactName);
            // With no artifact, the name is used as a file name in the replica folder; a File
            // object is always made here, so this path always goes on even if the file is missing.
            latestFile = new File(ArtifactType.Type.Replica.getDir(), artifactName);
        }

        if (latestFile != null) {

            if (TextUtils.isEmpty(baseUrl)) {
                // An empty base URL from the query is replaced with the replica default.
                baseUrl = Replica.getDefaultBaseUrl();
            }
            ReplicaDetails replicaDetails = new ReplicaDetails(baseUrl, artifactName, latestFile.getName());
            return new ReplicaTableDetails(replicaDetails, table);
        }

        LogUtils.w("Replica file not downloaded: " + artifactName);
        return null;
    }

    /**
     * Finds Replica Item in a replica file that was local when the you opened the form or traveller, however, it does not
     * download the replica file if it has not yet been downloaded.
     * 
     * @param urlStr The URL of the Replica item, which is composed of it's download URL and it's ID.
     * @return The Replica Item, or null if not found.
     */
    public static ReplicaItem findByUrl(String urlStr) {

        // Turning the URL into table details and an id is left to the helper; a null from it means
        // the URL shape is not recognised.
        ReplicaItemDetails replicaItemDetails = ReplicaItemDetailsHelper.getReplicaItemDetailsFromUrl(urlStr);

        if (replicaItemDetails != null) {

            ReplicaItem replicaItem = findById(replicaItemDetails.getTableDetails(), replicaItemDetails.getId());

            if (replicaItem == null) {
                LogUtils.i("Failed to find replica item with URL: " + urlStr);
            }

            return replicaItem;
        }

        LogUtils.w("Unsupported replica URL: " + urlStr);
        return null;
    }

    /**
     * Finds Replica Item(s) in a replica file that was local when the you opened the form or traveller, however, it does not
     * download the replica file if it has not yet been downloaded.
     * 
     * @param urlStr The query URL, which is composed of the replica's download URL, the table and a column=value query.
     * @return The matching Replica Items, or null if the URL is not supported.
     */
    public static List<ReplicaItem> findByQueryUrl(String urlStr, boolean exact) {

        ReplicaQueryDetails replicaQueryDetails = fromQueryUrl(urlStr);

        if (replicaQueryDetails != null) {

            AnyPropertyTable<ReplicaItem> table = getTable(replicaQueryDetails.getTableDetails());

            // The column name comes from the URL, so it is quoted as an identifier
            String quotedColumn = "\"" + replicaQueryDetails.getColumn().replace("\"", "\"\"") + "\"";
            String whereClause;
            String[] params;

            // An exact search compares with "=", otherwise LIKE is used with the query text as
            // given, so the caller must supply any % or _ wildcards; for example "A%" matches "A1"
            // and "Ab".
            if (exact) {
                whereClause = quotedColumn + " = ?";
                params = new String[] {replicaQueryDetails.getQueryText()};
            } else {
                whereClause = quotedColumn + " LIKE ?";
                params = new String[] {replicaQueryDetails.getQueryText()};
            }

            return table.query(new ArrayList<ReplicaItem>(), false, whereClause, params);
        }

        LogUtils.w("Unsupported replica URL: " + urlStr);
        return null;
    }

    public static ReplicaItem findById(ReplicaTableDetails tableDetails, String id) {
        // Exact, case-sensitive match on the id column that gives one item or whatever
        // querySingleItem returns when none matches.
        return getTable(tableDetails).querySingleItem(false, "id = ?", new String[] {id});
    }

    /**
     * Keys result maps by each item's id.
     */
    private static final KeyGen<String, ReplicaItem> replicaKeyGen = new KeyGen<String, ReplicaItem>() {
        @Override
        public String getKey(ReplicaItem replicaItem) {
            return replicaItem.getId();
        }
    };

    public static Map<String, ReplicaItem> findByIds(ReplicaTableDetails tableDetails, String[] ids) {
        // Id lookups are always case-sensitive; the caseSensitive flag is passed as true here.
        return findByValues(tableDetails, ids, "id", true);
    }

    public static Map<String, ReplicaItem> findByValues(ReplicaTableDetails tableDetails, String[] ids,
            String idColumn, Boolean caseSensitive) {
        return findByValues(tableDetails, ids, idColumn, replicaKeyGen, caseSensitive);
    }

    public static Map<String, ReplicaItem> findByValues(ReplicaTableDetails tableDetails, String[] ids,
            String idColumn, KeyGen<String, ReplicaItem> keyGen, Boolean caseSensitive) {
        return findByValues(tableDetails, ids, idColumn, keyGen, false, caseSensitive);
    }

    public static Map<String, ReplicaItem> findByValues(ReplicaTableDetails tableDetails, String[] ids,
            String idColumn, KeyGen<String, ReplicaItem> keyGen, boolean withChildrenOnly, Boolean caseSensitive) {

        String collate = " COLLATE NOCASE ";
        // NOCASE collation is added unless case sensitivity is explicitly TRUE or the column is
        // id; for example ("code", null) gives a case-insensitive match, while ("id", false) still
        // matches exactly.
        if (Boolean.TRUE.equals(caseSensitive) || "id".equalsIgnoreCase(idColumn)) {
            collate = "";
        }

        if (withChildrenOnly) {
            // Keeps only rows whose idColumn value is in ids and that have at least one row
            // pointing back through parentId; the ids are passed along with the placeholder in the
            // IN list.
            return getTable(tableDetails).rawQueryWithLimit(new LinkedHashMap<String, ReplicaItem>(), false,
                    "  select f.* from " + tableDetails.getTableName() + " f\n" + "  where f." + idColumn + collate
                            + " in (" + CommonConfigTable.WHERE_TOKENS_PLACEHOLDER + ")\n    and exists (select 1 from "
                            + tableDetails.getTableName() + " c where c.parentId = f.id)",
                    ids, keyGen);
        } else {
            // Without the child filter, the column match and collation are handled by
            // queryByColumn with the same key generator.
            return getTable(tableDetails).queryByColumn(new LinkedHashMap<String, ReplicaItem>(), false, idColumn, ids,
                    keyGen, collate);
        }
    }

    public static List<ReplicaItem> findWithText(ReplicaTableDetails tableDetails, String text) {
        return findWithAncestorText(tableDetails, null, text);
    }

    /**
     * One shared appender serves every default text search.
     */
    private static final CollectionAppender<ReplicaItem, List<ReplicaItem>> DEFAULT_REPLICA_ITEM_APPENDER =
            new CollectionAppender<ReplicaItem, List<ReplicaItem>>();

    /**
     * Searches by text tokens and, optionally, restricts results to descendants of an absolutePath
     * prefix.
     */
    public static List<ReplicaItem> findWithAncestorText(ReplicaTableDetails tableDetails, String ancestorKey,
            String text) {
        return findWithAncestorText(tableDetails, ancestorKey, text, DEFAULT_REPLICA_ITEM_APPENDER, 0);
    }

    public static List<ReplicaItem> findWithAncestorText(ReplicaTableDetails tableDetails, String ancestorKey,
            String text, CollectionAppender<ReplicaItem, List<ReplicaItem>> collectionAppender, int limit) {

        // When both ancestor and text are empty, an empty list is returned without querying, since
        // the WHERE clause would have no conditions.
        if (TextUtils.isEmpty(ancestorKey) && TextUtils.isEmpty(text)) {
            return new ArrayList<ReplicaItem>();
        }

        StringBuilder sb = new StringBuilder();

        AnyPropertyTable<ReplicaItem> table = getTable(tableDetails);
        sb.append("SELECT * FROM ").append(table.getTableName()).append(" WHERE");

        String[] tokens;
        if (TextUtils.isEmpty(text)) {
            tokens = new String[] {};
        } else {
            // Splitting on single spaces means "a  b" yields an empty middle token, which becomes
            // "%%" and matches any non-null value.
            tokens = text.split(" ");
        }

        int paramIndex = 0;
        String[] whereParams;

        if (TextUtils.isEmpty(ancestorKey)) {
            // One parameter per token, plus two more for the ancestor's prefix and exclusion
            // conditions.
            whereParams = new String[tokens.length];

        } else {
            whereParams = new String[tokens.length + 2];

            // Add the ancestor key as a parameter
            String ancestorToken = ancestorKey + "%";
            // Parameters are numbered after the increment, so they are 1-based and match SQLite's
            // ?N syntax: the prefix is ?1 and the ancestor itself ?2.
            whereParams[paramIndex++] = ancestorToken;
            sb.append(" absolutePath like ?").append(paramIndex).append(" AND ");

            // Add ANOTHER token to restricting to those without our ancestor key, to ensure that we only ever get
            // children
            whereParams[paramIndex++] = ancestorKey;
            // For ancestor "K" with text "pump" the params are ["K%", "K", "%pump%"] and the token
            // group uses ?3 in all six LIKEs.
            sb.append(" absolutePath <> ?").append(paramIndex).append(" AND ");
        }

        // Every space-separated token must match at least one of the searchable columns

        for (String token : tokens) {
            // Each token is wrapped in % so that it matches anywhere inside the id or any display
            // text, and one numbered parameter is reused across all six columns.
            String match = "%" + token + "%";
            whereParams[paramIndex++] = match;

            sb.append(" ( id like ?").append(paramIndex).append("   OR displayText1 like ?").append(paramIndex)
                    .append("   OR displayText2 like ?").append(paramIndex).append("   OR displayText3 like ?")
                    .append(paramIndex).append("   OR displayText4 like ?").append(paramIndex)
                    .append("   OR displayText5 like ?").append(paramIndex).append(" ) AND ");
        }

        // Remove the last ' AND '
        sb.delete(sb.length() - 4, sb.length());

        // Add a limit for max search
        if (limit > 0) {
            // A limit of zero or less means no LIMIT clause.
            sb.append("  LIMIT ").append(limit);
        }

        // Logs the full SQL and every bound parameter at info level, search text included.
        LogUtils.i("SQL: " + sb.toString() + " params: " + Arrays.toString(whereParams));

        return getTable(tableDetails).rawQuery(new ArrayList<ReplicaItem>(), true, sb.toString(), whereParams,
                collectionAppender);

    }

}
