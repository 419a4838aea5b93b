/*
 * Holds one user account row with its linked identity providers, licensed features, organisational
 * unit ids and application ids. It reads and writes these through the UserTable and link-table
 * helpers. Instances come from the constructors or from the static finders, which run single-row
 * lookups or raw SQL over useraccount and its join tables. insert writes the user row and then
 * each link row inside one transaction, so the list fields must be set before it is called.
 * Equality and hashing rest on the id alone, which lets the LinkedHashSet results drop repeated
 * accounts while keeping query order.
 */
package com.welvavex.unity.db.config;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.db.config.sql.UserModuleTable;
import com.welvavex.unity.db.config.sql.UserTable;
import com.welvavex.unity.db.work.sql.FormTable;
import com.welvavex.unity.model.common.IdentityProvider;
import com.welvavex.unity.model.common.LicensedFeature;
import com.welvavex.unity.model.common.UserAccount_IdentityProvider;
import com.welvavex.unity.model.common.UserAccount_LicensedFeature;
import com.welvavex.unity.model.common.UserAccount_OrganisationalUnit;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Serializable so instances can be passed whole; the transient password is the one field left out
 * of the serialized form.
 */
public class UserData implements Serializable {

    private static final long serialVersionUID = -1L;

    private final long id;
    private final String username;
    private final String displayName;

    private final Date passwordExpiry;
    private final String localPasswordHash;
    private final String localFullUsername;
    /**
     * The four list fields are not final so finders and callers can attach them after
     * construction; insert skips any of them that is null.
     */
    private List<IdentityProvider> identityProviders;
    private List<LicensedFeature> licensedFeatures;
    private List<Long> organisationalUnits;
    private List<Long> applications;
    /**
     * Transient, so it is not serialized and reads back as null after deserialization.
     */
    private transient String password;
    private final boolean active;
    private final boolean isSupervisor;
    private final boolean isTechnician;
    private final boolean isRTUManager;
    private final boolean haveLoggedIn;

    /**
     * Minimal account: active, with no roles, no local credentials and all four lists left null,
     * so insert adds no link rows for it.
     */
    public UserData(long id, String username, String displayName) {
        this.id = id;
        this.username = username;
        this.displayName = displayName;

        this.passwordExpiry = null;
        this.localPasswordHash = null;
        this.localFullUsername = null;
        this.active = true;
        this.isSupervisor = false;
        this.isTechnician = false;
        this.isRTUManager = false;
        this.haveLoggedIn = false;
    }

    /**
     * The lists are stored as given, not copied, so later changes by the caller show through this
     * object.
     */
    public UserData(long id, String username, String displayName, Date passwordExpiry, String localPasswordHash, String localFullUsername, List<IdentityProvider> identityProviders, List<LicensedFeature> licensedFeatures, List<Long> organisationalUnits, List<Long> applications, boolean active, boolean isSupervisor, boolean isTechnician, boolean isRtuManager, boolean haveLoggedIn) {
        this.id = id;
        this.username = username;
        this.displayName = displayName;
        this.passwordExpiry = passwordExpiry;
        this.localPasswordHash = localPasswordHash;
        this.localFullUsername = localFullUsername;
        this.identityProviders = identityProviders;
        this.licensedFeatures = licensedFeatures;
        this.organisationalUnits = organisationalUnits;
        this.applications = applications;
        this.active = active;
        this.isSupervisor = isSupervisor;
        this.isTechnician = isTechnician;
        this.isRTUManager = isRtuManager;
        this.haveLoggedIn=haveLoggedIn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserData userData = (UserData) o;

        // Only id is compared, so two objects with the same id but different other fields are
        // equal.
        if (id != userData.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, e.g. id 4294967298
        // (high half 1, low half 2) hashes to 3.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Only the id and username are handed to LogUtils, so the other fields stay out of log
        // text.
        return LogUtils.toStringWithValidId(id, username);
    }

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Date getPasswordExpiry() {
        return passwordExpiry;
    }

    public String getLocalPasswordHash() {
        return localPasswordHash;
    }

    public String getLocalFullUsername() {
        return localFullUsername;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword (String password) {
        this.password = password;
    }

    public void setIdentityProviders(List<IdentityProvider> identityProviders) {
        this.identityProviders = identityProviders;
    }

    public List<IdentityProvider> getIdentityProviders() {
        return identityProviders;
    }

    public void setLicensedFeatures(List<LicensedFeature> licensedFeatures) {
        this.licensedFeatures = licensedFeatures;
    }

    public List<LicensedFeature> getLicensedFeatures() {
        return licensedFeatures;
    }

    public List<Long> getOrganisationalUnits() {
        return organisationalUnits;
    }

    public void setOrganisationalUnits(List<Long> organisationalUnits) {
        this.organisationalUnits = organisationalUnits;
    }

    public List<Long> getApplications() {
        return applications;
    }

    public void setApplications(List<Long> applications) {
        this.applications = applications;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSupervisor() {
        return isSupervisor;
    }

    public boolean isTechnician() {
        return isTechnician;
    }

    public boolean isRTUManager() {
        return isRTUManager;
    }

    public boolean haveLoggedIn() {
        return haveLoggedIn;
    }

    /**
     * Returns the value from the UserTable insert. If that value is -1, no link rows are written.
     * Any exception from the transaction, including one thrown by a link insert, is wrapped in
     * DataStoreException.
     */
    public long insert(final boolean tempDb) throws DataStoreException {
        try {
            // The user row and all link rows are written inside one callInTransaction call,
            // reached through FormTable.TABLE.
            long id = FormTable.TABLE.callInTransaction(false, new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    // CONFLICT_NONE is passed through to the insert helper; this returned value,
                    // not this object's id field, is what the method returns.
                    long id = UserTable.TABLE.insertWithOnConflict(tempDb, UserData.this, SQLiteDatabase.CONFLICT_NONE);
                    if (id != -1) {

                        // Each provider is inserted before its link row. The link uses getId(),
                        // this object's id field, not the value returned by the user insert above.
                        if (identityProviders != null) {
                            for (IdentityProvider identityProvider : identityProviders) {
                                identityProvider.insert(tempDb);
                                UserAccount_IdentityProvider.TABLE.insert(tempDb, new UserAccount_IdentityProvider(getId(), identityProvider.getId()));
                            }
                        }

                        if (licensedFeatures != null) {
                            for (LicensedFeature licensedFeature : licensedFeatures) {
                                licensedFeature.insert(tempDb);
                                UserAccount_LicensedFeature.TABLE.insert(tempDb, new UserAccount_LicensedFeature(getId(), licensedFeature.getId()));
                            }
                        }
                        // Organisational units and applications are held as plain ids, so only
                        // link rows are written and no row for the unit or application itself.
                        if (organisationalUnits != null) {
                            for (Long organisationalUnitId : organisationalUnits) {
                                UserAccount_OrganisationalUnit.TABLE.insert(tempDb, new UserAccount_OrganisationalUnit(getId(), organisationalUnitId));
                            }
                        }

                        if (applications != null) {
                            for (Long applicationId : applications) {
                                UserModuleTable.TABLE.insert(tempDb, new UserModuleData(getId(), applicationId));
                            }
                        }
                    }
                    return id;
                }
            });
            return id;
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    /**
     * userId must not be null, because toString is called on it. Only identity providers and
     * licensed features are attached here; organisational units and applications are not set by
     * this method. A null result from querySingleItem is returned as is.
     */
    public static UserData findById(Long userId) {
        String where = UserTable.UserColumn._ID + " = ?";
        String[] selectionArgs = {userId.toString()};

        final UserData userData = UserTable.TABLE.querySingleItem(false, where, selectionArgs);
        if (userData != null) {
            userData.setIdentityProviders(IdentityProvider.findByUserId(userData.getId()));
            userData.setLicensedFeatures(LicensedFeature.findByUserId(userData.getId()));
        }

        return userData;
    }

    /**
     * @param userNameMatch the username or local_full_username of the user to find
     * @return the user matching userNameMatch
     */
    public static UserData findByName(String userNameMatch) {
        // Both columns are compared with COLLATE NOCASE, so "Bob" matches a stored "bob" in either
        // the username or the local full username. The same value is bound to both placeholders.
        String where = UserTable.UserColumn.USERNAME + " = ? COLLATE NOCASE OR " + UserTable.UserColumn.LOCAL_FULL_USERNAME + " = ? COLLATE NOCASE";
        String[] selectionArgs = {userNameMatch, userNameMatch};

        // As in findById, only identity providers and licensed features are loaded onto the found
        // user.
        final UserData userData = UserTable.TABLE.querySingleItem(false, where, selectionArgs);
        if (userData != null) {
            userData.setIdentityProviders(IdentityProvider.findByUserId(userData.getId()));
            userData.setLicensedFeatures(LicensedFeature.findByUserId(userData.getId()));
        }

        return userData;
    }

    /**
     * Returns users who are active, are linked to applicationId and share at least one
     * organisational unit with userAccountId. Example: user 5 is in units 10 and 11, application 3
     * links users 5, 7 and 8, and units 10 and 11 hold users 5, 7 and 9. The INTERSECT gives 5 and
     * 7, which are returned by display name if active.
     */
    public static LinkedHashSet<UserData> findAllByIdAndApplication(final boolean tempDb, long userAccountId, long applicationId){
        LinkedHashSet<UserData> users = new LinkedHashSet<>();

        String query = "SELECT u.* FROM useraccount u WHERE u.active = 1 AND "
                + "u._id IN (SELECT ua.useraccount_id FROM useraccount_application ua WHERE ua.application_id = ? INTERSECT "
                    + "SELECT uo.useraccount_id FROM useraccount_organisationalunit uo "
                    + "WHERE organisationalunit_id IN (SELECT uo2.organisationalunit_id FROM useraccount_organisationalunit uo2 "
                    + "WHERE uo2.useraccount_id = ?)) "
                + "ORDER BY " + UserTable.UserColumn.DISPLAYNAME + " COLLATE NOCASE";

        // The bind order must follow the placeholders: application id first, then user account id.
        UserTable.TABLE.rawQuery(users, tempDb, query, new String[]{String.valueOf(applicationId), String.valueOf(userAccountId)});
        return users;
    }

    /**
     * Same INTERSECT shape as above, but the unit is given directly instead of being taken from
     * another user's memberships.
     */
    public static LinkedHashSet<UserData> findAllByApplicationAndOrganisationalUnit(final boolean tempDb, long applicationId, long organisationalUnitId){
        LinkedHashSet<UserData> users = new LinkedHashSet<>();

        String query = "SELECT u.* FROM useraccount u WHERE u.active = 1 AND "
                + "u._id IN (SELECT ua.useraccount_id FROM useraccount_application ua "
                    + "WHERE ua.application_id = ? INTERSECT "
                    + "SELECT uo.useraccount_id FROM useraccount_organisationalunit uo "
                    + "WHERE organisationalunit_id = ?) "
                + "ORDER BY " + UserTable.UserColumn.DISPLAYNAME + " COLLATE NOCASE";

        UserTable.TABLE.rawQuery(users, tempDb, query, new String[]{String.valueOf(applicationId), String.valueOf(organisationalUnitId)});
        return users;
    }

    /**
     * Finds all fielduser in the ou passed in
     *
     * @return LinkedHashSet<UserData> List of fielduser in an ou
     */
    public static LinkedHashSet<UserData> findAllByOrganisationalUnit(final boolean tempDb, long organisationalUnitId) {
        // The LinkedHashSet keeps the case-insensitive display-name order of the rows.
        LinkedHashSet<UserData> users = new LinkedHashSet<>();

        String query = "SELECT u.* FROM useraccount u WHERE u.active = 1 AND u._id IN (SELECT ua.useraccount_id FROM useraccount_organisationalunit ua WHERE ua.organisationalunit_id = ? ) ORDER BY " + UserTable.UserColumn.DISPLAYNAME + " COLLATE NOCASE";

        UserTable.TABLE.rawQuery(users, tempDb, query, new String[]{String.valueOf(organisationalUnitId)});
        return users;
    }

    /**
     * Finds all fielduser for an application
     *
     * @return LinkedHashSet<UserData> List of fielduser for an application
     */
    public static LinkedHashSet<UserData> findAllByApplication(final boolean tempDb, long applicationId) {
        LinkedHashSet<UserData> users = new LinkedHashSet<>();

        String query = "SELECT u.* FROM useraccount u WHERE u.active = 1 AND u._id IN (SELECT ua.useraccount_id FROM useraccount_application ua WHERE ua.application_id = ? ) ORDER BY " + UserTable.UserColumn.DISPLAYNAME + " COLLATE NOCASE";

        UserTable.TABLE.rawQuery(users, tempDb, query, new String[]{String.valueOf(applicationId)});
        return users;
    }

    /**
     * Finds all fielduser for an id
     *
     * @return LinkedHashSet<UserData> List of fielduser for an id
     */
    public static LinkedHashSet<UserData> findAllById(final boolean tempDb, long userAccountId) {
        LinkedHashSet<UserData> users = new LinkedHashSet<>();

        // A user qualifies when any of their unit rows has a matching unit row for userAccountId.
        // The given user is therefore included as well, if active and in some unit.
        String query =
                "SELECT u.* FROM useraccount u WHERE u.active = 1 AND " +
                "EXISTS (" +
                    "SELECT 1 FROM useraccount_organisationalunit uo WHERE u._id = uo.useraccount_id " +
                    "AND EXISTS (SELECT 1 FROM useraccount_organisationalunit uo2 " +
                    "WHERE uo2.useraccount_id = ? AND uo2.organisationalunit_id = uo.organisationalunit_id" +
                ")) " +
                "ORDER BY " + UserTable.UserColumn.DISPLAYNAME + " COLLATE NOCASE";

        UserTable.TABLE.rawQuery(users, tempDb, query, new String[]{String.valueOf(userAccountId)});
        return users;
    }

    /**
     * Finds all assignable users for a user group
     *
     * @return Set of fielduser for a user group
     */
    public static Set<UserData> findUserAccountsForUserGroup(long userGroupId) {
        // DISTINCT drops repeated rows from the join, and "in (?)" binds a single group id. It
        // reads with tempDb false and orders by id, not by display name.
        String query = "select distinct useraccount.*\n" +
                "from useraccount_usergroup as j\n" +
                "inner join useraccount on j.useraccount_id=useraccount._id\n" +
                "inner join usergroup on j.usergroup_id=usergroup.id\n" +
                "where usergroup.id in (?) and useraccount.active = 1\n" +
                "order by useraccount._id";

        final String[] selectionArgs = {String.valueOf(userGroupId)};
        return UserTable.TABLE.rawQuery(new LinkedHashSet<UserData>(), false, query, selectionArgs);
    }

    /**
     * Finds all assignable users for an action
     *
     * @return Set of fielduser who can be assigned to the action
     */
    public static Set<UserData> findUserAccountsForAction(long actionId) {
        // The inner query collects every group linked to the action, and members of any of those
        // groups qualify. DISTINCT keeps a user in several such groups once: if action 9 links
        // groups 1 and 2 and user 4 is in both, user 4 appears once.
        String query = "select distinct useraccount.*\n" +
                "from useraccount_usergroup as j\n" +
                "inner join useraccount on j.useraccount_id=useraccount._id\n" +
                "inner join usergroup on j.usergroup_id=usergroup.id\n" +
                "where usergroup.id in (\n" +
                "\tselect usergroup.id as usergroup_id\n" +
                "\tfrom action_usergroup as j\n" +
                "\tinner join action on j.action_id=action._id\n" +
                "\tinner join usergroup on j.usergroup_id=usergroup.id\n" +
                "\twhere action._id = ?\n" +
                ") and useraccount.active = 1\n" +
                "order by useraccount._id";

        final String[] selectionArgs = {String.valueOf(actionId)};
        return UserTable.TABLE.rawQuery(new LinkedHashSet<UserData>(), false, query, selectionArgs);
    }

    /**
     * Finds all assignable users for  given work order type
     *
     * @return Set of fielduser who can be assigned to the work order type
     */
    public static Set<UserData> findWorkOrderTypeBasedUsers(long workOrderTypeId) {
        // Returns users linked to the work order type plus users with no type link at all.
        // Example: A is linked to type 4, B to type 2 and C to none; asking for type 4 gives A and
        // C. Unlike the other finders, it has no active filter and no ORDER BY.
        String query = " select ua.* from useraccount ua where ua._id IN (select user_id from user_workordertype where workordertype_id = ?) OR ua._id NOT IN (select user_id from user_workordertype)";

        final String[] selectionArgs = {String.valueOf(workOrderTypeId)};
        return UserTable.TABLE.rawQuery(new LinkedHashSet<UserData>(), false, query, selectionArgs);
    }

    public static List<UserData> findAllLoggedInUsers() {
        // A user counts here when either local column is non-null. An empty argument array is
        // passed because the clause has no placeholders.
        String whereString = UserTable.UserColumn.LOCAL_PASSWORD_HASH + " NOT NULL OR " + UserTable.UserColumn.LOCAL_FULL_USERNAME + " NOT NULL";
        return UserTable.TABLE.query(false, whereString, new String[]{});
    }

    public void updatePwdHash() {
        // Delegates with this object's id and an empty string as the new hash.
        updatePwdHash(getId(), "");
    }

    public static void updatePwdHash(long id, String newPasswordHash) {
        String where = UserTable.UserColumn._ID + " = ?";
        String[] selectionArgs = {String.valueOf(id)};

        ContentValues contentValues = new ContentValues();
        DbUtils.put(contentValues, UserTable.UserColumn.LOCAL_PASSWORD_HASH, newPasswordHash);

        // Updates the row matched by id; the boolean result of updateSingleItem is not used here.
        UserTable.TABLE.updateSingleItem(false, where, selectionArgs, contentValues);
    }

    public static void updateSupervisorFlag(String userName, boolean isSupervisor) {
        LogUtils.i("Updating supervisor role for user " + userName + " isSupervisor  " + isSupervisor);
        // Matches the username exactly, without the NOCASE collation that findByName uses.
        String where = UserTable.UserColumn.USERNAME + " = ?";
        String[] selectionArgs = {userName};

        ContentValues contentValues = new ContentValues();
        DbUtils.put(contentValues, UserTable.UserColumn.IS_SUPERVISOR, isSupervisor);

        boolean success = UserTable.TABLE.updateSingleItem(false, where, selectionArgs, contentValues);
        // A failed update is only logged, and callers get no signal of it.
        if (!success) {
            LogUtils.i("Updating supervisor role for user " + userName + " failed");
        }
    }

}
