/*
 * Describes an identity provider by its server URL and a web maps flag, persisted through a config
 * table. The record can insert itself, and findByUserId lists the active providers linked to a
 * given user account through the UserAccount_IdentityProvider link table.
 */
package com.welvavex.unity.model.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.unity.db.GenericConfigTable;
import com.welvavex.unity.db.config.sql.IdentityProviderTable;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IdentityProvider extends AbstractModel {

	private static final long serialVersionUID = 5654742818339696597L;

    @Column
    private String serverURL;

    /**
     * The boolean is declared as an INTEGER column because SQLite has no separate boolean type.
     */
    @Column(type = SqliteType.INTEGER)
    private boolean webMaps;

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public boolean isWebMaps() {
        return webMaps;
    }

    public void setWebMaps(boolean webMaps) {
        this.webMaps = webMaps;
    }

    /**
     * This table is built from the class, while insert and findByUserId go through
     * IdentityProviderTable.TABLE.
     */
    public final static GenericConfigTable<IdentityProvider> TABLE = new GenericConfigTable<>(IdentityProvider.class);

	/**
	 * CONFLICT_NONE applies no conflict resolution, so a constraint violation surfaces as an
	 * SQLException, which is wrapped in DataStoreException. The returned value is whatever
	 * insertWithOnConflict returns.
	 */
	public long insert(boolean asTemporaryDb) throws DataStoreException {
		try {
			return IdentityProviderTable.TABLE.insertWithOnConflict(asTemporaryDb, this, SQLiteDatabase.CONFLICT_NONE);
		} catch (SQLException se) {
			throw new DataStoreException(se);
		}
	}

	/**
	 * Selects providers whose active column is 1 and for which a link row exists with this user
	 * account id. Both arguments are bound as strings, and the result is returned through an
	 * unchecked cast to List.
	 */
	public static List<IdentityProvider> findByUserId(long id) {
		return (List) IdentityProviderTable.TABLE.rawQuery(new ArrayList(), false, "SELECT ip.* " + "FROM " + IdentityProviderTable.TABLE_NAME + " ip " + " WHERE active = ? AND EXISTS (SELECT 1 FROM "
			+ UserAccount_IdentityProvider.TABLE.getTableName() + " x WHERE x.useraccount_id = ? AND x.identityprovider_id = ip."
			+ IdentityProviderTable.IdentityProviderColumn.ID + ")", new String[]{"1", String.valueOf(id)});
	}

}
