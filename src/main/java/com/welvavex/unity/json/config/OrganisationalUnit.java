/*
 * Maps one row of the organisationalunit table through the annotated columns and the shared TABLE
 * helper. The helper finds a row by id, finds all units linked to a user account through a join
 * table, inserts one unit or a list in one transaction, and lists every id. Each static lookup
 * takes tempDb and passes it straight to TABLE to choose the database. Two units are equal when
 * the superclass equality holds and their ids match, and hashCode is built from the same two
 * parts.
 */
package com.welvavex.unity.json.config;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.unity.db.GenericConfigTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.sqlite.database.SQLException;

/**
 * Organisational unit
 */
@Table(key = "PRIMARY KEY (id) ON CONFLICT REPLACE")
public class OrganisationalUnit extends AbstractModel implements Serializable, IJsonObject {

	/**
	 * The second argument is the ordering text given to the table helper, here ascending
	 * description.
	 */
	public static final GenericConfigTable<OrganisationalUnit> TABLE
			= new GenericConfigTable<OrganisationalUnit>(OrganisationalUnit.class, "description ASC");

	private static final long serialVersionUID = -1L;

	@Column(type = SqliteType.INTEGER, nullable = false)
	private long id;

	/**
	 * The boolean is declared as an INTEGER column.
	 */
	@Column(type = SqliteType.INTEGER, nullable = false)
	private boolean active;

	@Column(type = SqliteType.TEXT, nullable = false)
	private String description;

	@Column(type = SqliteType.TEXT, nullable = false)
	private String shortCode;

	/**
	 * This matches the table name written into the raw query in findAllByUserId.
	 */
	public static final String TABLE_NAME = "organisationalunit";

	/** Default constructor. */
	public OrganisationalUnit() { }

	/** Create OrganisationalUnit with the given values */
	public OrganisationalUnit(final long id, final boolean active, final String description, final String shortCode) {
		this.id = id;
		this.active = active;
		this.description = description;
		this.shortCode = shortCode;
	}

	/**
	 * @return the id
	 */
	@Override
	public Long getId() {
		// The primitive id is boxed, so this never returns null.
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(final long id) {
		this.id = id;
	}

	/**
	 * @return the active
	 */
	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	@Override
	public void setActive(final boolean active) {
		this.active = active;
	}

	/**
	 * @return the description
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	@Override
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * @return the shortCode
	 */
	public String getShortCode() {
		return shortCode;
	}

	/**
	 * @param shortCode the shortCode to set
	 */
	public void setShortCode(final String shortCode) {
		this.shortCode = shortCode;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Equality needs the exact same runtime class, so a subclass instance is never equal to an
		// OrganisationalUnit.
		if (!super.equals(o)) return false;

		final OrganisationalUnit that = (OrganisationalUnit) o;

		return id == that.id;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// The id is folded by XOR of its high and low 32 bits. For example, id 5 contributes 5.
		result = 31 * result + (int) (id ^ (id >>> 32));
		return result;
	}

	public static OrganisationalUnit findById(final boolean tempDb, final long id) {
		final String where = "id = ?";
		final String[] selectionArgs = {String.valueOf(id)};
		return TABLE.querySingleItem(tempDb, where, selectionArgs);
	}

	/**
	 * @throws DataValidationException if mandatory fields are null
	 */
	@Override
	public void validate() throws DataValidationException {

		// No field is checked, so the list is always empty and this returns normally for any
		// state.
		final List<String> missingFields = new ArrayList<String>();

		if (!missingFields.isEmpty()) {
			throw new DataValidationException(this, missingFields);
		}
	}

	public IJsonObject.JsonDataType getJsonDataType() {
		return null;
	}

	public long insert(final boolean tempDb) throws DataStoreException {
		try {
			// The SQLException is wrapped into the checked DataStoreException, and the helper's
			// return value is passed back unchanged.
			return TABLE.insert(tempDb, this);
		} catch (SQLException se) {
			throw new DataStoreException(se);
		}
	}

	public static List<Long> insertAll(final boolean tempDb, final List<OrganisationalUnit> organisationalUnits) throws DataStoreException {
		try {
			// All inserts share one transaction. Any exception from the callable, including a
			// DataStoreException from insert, is wrapped again as a DataStoreException.
			return TABLE.callInTransaction(tempDb, new Callable<List<Long>>() {
				@Override
				public List<Long> call() throws Exception {
					final List<Long> ids = new ArrayList<Long>();
					for (final OrganisationalUnit organisationalUnit : organisationalUnits) {
						organisationalUnit.insert(tempDb);
						// The returned ids come from each unit's own id field, not from insert's
						// return value, in the order of the input list. An empty list gives an
						// empty result.
						ids.add(organisationalUnit.getId());
					}
					return ids;
				}
			});
		} catch (final Exception ex) {
			throw new DataStoreException(ex);
		}
	}

	public static class OrganisationalUnitList extends ArrayList<OrganisationalUnit> {}

	public static LinkedHashSet<OrganisationalUnit> findAllByUserId(final boolean tempDb, final long useraccountId) {
		final ArrayList<OrganisationalUnit> organisations = new ArrayList<>();
		TABLE.rawQuery(organisations, tempDb, "SELECT ou.* FROM organisationalunit ou " +
				"WHERE ou.id IN (SELECT uaou.organisationalunit_id FROM useraccount_organisationalunit uaou " +
				"WHERE uaou.useraccount_id = ?)", new String[] { String.valueOf(useraccountId) });

		//SORT
		organisations.sort((o1, o2) -> {
			// Sorting uses natural String order, which is case-sensitive, and it requires every
			// description to be non-null.
			String lhsId = o1.description;
			String rhsId = o2.description;
			return lhsId.compareTo(rhsId);
		});
		// The LinkedHashSet keeps the sorted order and drops any unit equal to an earlier one.
		return new LinkedHashSet<>(organisations);
	}

	public static List<Long> queryAllOrganisationalUnitIds(final boolean tempDb) {
		// The "id" argument is passed to queryIds together with null selection and arguments.
		return TABLE.queryIds(tempDb, null, null, "id");
	}

}
