/*
 * Persists a licensed feature (an external id, an enabled flag and license keys kept as JSON text)
 * as one row of a table reached through the shared TABLE helper. Jackson fills instances from
 * JSON, and insert writes them. The static methods read and delete rows by joining to the
 * UserAccount_LicensedFeature link table on a user account id. The two finders return only enabled
 * rows.
 */
package com.welvavex.unity.model.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.unity.db.GenericConfigTable;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.SQLException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicensedFeature extends AbstractModel
{
    private static final long serialVersionUID = -7705537800853133378L;

    /**
     * Shared by every instance and by the static queries below, which take the table name from it
     * and run their SQL through it.
     */
    public static final GenericConfigTable<LicensedFeature> TABLE =
            new GenericConfigTable<LicensedFeature>(LicensedFeature.class);

    public static final String EXTERNAL_ID = "externalId";

    @Column
    private String externalId;

    /**
     * Stored as an INTEGER column, which is why the finders match enabled rows by binding the text
     * "1".
     */
    @Column(type = SqliteType.INTEGER)
    private boolean enabled;

    @Column
    // license key info stored as a JSON string
    private String licenseKeys;

    public LicensedFeature()
    {
    }

    public String getExternalId()
    {
        return externalId;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public String getLicenseKeys()
    {
        return licenseKeys;
    }

    public void setExternalId(String externalId)
    {
        this.externalId = externalId;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * The JsonNode overload is the one mapped to the licenseKeys JSON property, so an object or
     * array in the input is stored as its serialized text; for example, an input of {"k":1} is
     * kept as the string {"k":1}.
     */
    @JsonProperty("licenseKeys")
    public void setLicenseKeys(JsonNode licenseKeys)
    {
        this.licenseKeys = licenseKeys.toString();
    }

    /**
     * Hidden from Jackson so that it does not compete with the JsonNode setter; code that already
     * holds the JSON text calls this overload.
     */
    @JsonIgnore
    public void setLicenseKeys(String licenseKeys)
    {
        this.licenseKeys = licenseKeys;
    }

    /**
     * Returns whatever long insertWithOnConflict yields, and rethrows the SQLite SQLException as
     * the checked DataStoreException that callers handle.
     */
    public long insert(final boolean tempDb) throws DataStoreException
    {
        try
        {
            return TABLE.insertWithOnConflict(tempDb, this, 0);
        }
        catch (SQLException se)
        {
            throw new DataStoreException(se);
        }
    }

    public static List<LicensedFeature> findByUserId(long id)
    {
        List<LicensedFeature> licensedFeatures = new ArrayList<>();

        final StringBuilder sb = new StringBuilder();

        // Selects rows whose enabled column equals the first bound value and for which a link row
        // ties the feature's id to the user account bound second.
        sb.append("SELECT lf.* FROM ")
                .append(TABLE.getTableName())
                .append(" lf  WHERE enabled = ? AND EXISTS (SELECT 1 FROM ")
                .append(UserAccount_LicensedFeature.TABLE.getTableName())
                .append(" x WHERE x.")
                .append("useraccount_id")
                .append(" = ? AND x.")
                .append("licensedfeature_id")
                .append(" = lf.id)");

        // Bind values follow placeholder order: "1" for enabled, then the user id as text.
        return TABLE.rawQuery(licensedFeatures, false, sb.toString(), new String[]{String.valueOf(1), String.valueOf(id)});
    }

    public static List<LicensedFeature> findByUserIdAndExternalId(long id, String externalId)
    {
        List<LicensedFeature> licensedFeatures = new ArrayList<>();

        final StringBuilder sb = new StringBuilder();

        sb.append("SELECT lf.* FROM ")
                .append(TABLE.getTableName())
                .append(" lf  WHERE enabled = ? AND externalid = ? AND EXISTS (SELECT 1 FROM ")
                .append(UserAccount_LicensedFeature.TABLE.getTableName())
                .append(" x WHERE x.")
                .append("useraccount_id")
                .append(" = ? AND x.")
                .append("licensedfeature_id")
                .append(" = lf.id)");

        // Bind order is enabled ("1"), then externalId, then the user id, matching the three
        // placeholders in the SQL.
        return TABLE.rawQuery(licensedFeatures, false, sb.toString(), new String[]{String.valueOf(1), externalId, String.valueOf(id)});
    }

    public static void deleteByUserIdAndExternalId(long id, String externalId)
    {
        StringBuilder sb = new StringBuilder();

        // Unlike the finders, this builds the values into the SQL text itself: the numeric user id
        // goes in directly, and the external id goes in as a quoted literal, so a'b becomes
        // 'a''b'.
        sb.append("DELETE FROM ")
                .append(TABLE.getTableName())
                .append(" WHERE id IN (SELECT id FROM ")
                .append(UserAccount_LicensedFeature.TABLE.getTableName())
                .append(" WHERE ")
                .append("useraccount_id")
                .append(" = ")
                .append(String.valueOf(id))
                .append(") AND ")
                .append(EXTERNAL_ID)
                .append(" = '")
                // escape quotes so the value stays a single SQL string literal
                .append(String.valueOf(externalId).replace("'", "''"))
                .append("'");

        // A null externalId becomes the text "null" through String.valueOf, so it matches only
        // rows whose externalId holds that literal text.
        TABLE.execSQL(false, sb.toString());
    }
}
