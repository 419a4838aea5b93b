/*
 * Opens and migrates the application's configuration SQLite database, either the live file or a
 * temporary one chosen by the constructor flag. onCreate builds the current schema directly from
 * each table class and leaves a group of sync, artifact, licensing and CW tables out of the
 * temporary file. onUpgrade runs a chain of independent blocks, each guarded by the old version
 * being below its own threshold, so one call applies every block above the old version in
 * ascending order. Many blocks also write an upgrade-required marker into the live file's sync
 * table. Downgrades throw, and callInTransaction runs a callable inside a transaction on the
 * writable database.
 */
package com.welvavex.unity.db.config.sql;

import android.database.Cursor;
import android.util.Log;

import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.cityworks.sql.config.CWCustomField;
import com.welvavex.unity.cityworks.sql.config.CWEntity;
import com.welvavex.unity.cityworks.sql.config.CWInspectionTemplate;
import com.welvavex.unity.cityworks.sql.config.CWInspectionTemplateEntityType;
import com.welvavex.unity.cityworks.sql.config.CWModule;
import com.welvavex.unity.cityworks.sql.config.CWServiceRequestTemplate;
import com.welvavex.unity.cityworks.sql.config.CWWOTemplateBase;
import com.welvavex.unity.json.config.OrganisationalUnit;
import com.welvavex.unity.json.config.UserGroup;
import com.welvavex.unity.model.common.ActionRole;
import com.welvavex.unity.model.common.Action_UserGroup;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.DomainItemClassificationAction;
import com.welvavex.unity.model.common.DomainItemClassificationRole;
import com.welvavex.unity.model.common.LicensedFeature;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.model.common.ModuleWebMapConfig;
import com.welvavex.unity.model.common.Module_DomainItemClassification;
import com.welvavex.unity.model.common.UnitySubscriptions;
import com.welvavex.unity.model.common.UserAccount_IdentityProvider;
import com.welvavex.unity.model.common.UserAccount_LicensedFeature;
import com.welvavex.unity.model.common.UserAccount_OrganisationalUnit;
import com.welvavex.unity.model.common.UserAccount_UserGroup;
import com.welvavex.unity.model.common.UserWorkOrderType;
import com.welvavex.unity.model.common.WorkordertypeDefaultAction;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.ArtifactType;
import com.welvavex.unity.model.config.DomainItemTypeMapLayer;
import com.welvavex.unity.model.config.Script;
import com.welvavex.unity.model.config.ScriptChain;
import com.welvavex.unity.model.config.UnityConfigSync;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.Category;
import com.welvavex.unity.model.forms.CategoryValue;
import com.welvavex.unity.model.userrole.UserRole;

import java.util.concurrent.Callable;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Database helper for the application's config.
 *
 */
public final class ConfigDatabaseHelper extends CommonDatabaseHelper {
	/**
	 * Schema version handed to the base helper. onUpgrade accepts only a target equal to this
	 * value, so a new migration means raising it to N and adding a last block guarded by
	 * "oldVersion < N" (for example 157 with a "< 157" block). onCreate must also be able to build
	 * the same end schema, because a fresh file never runs the upgrade chain.
	 */
	private static final int DATABASE_VERSION = 156;

	/**
	 * Live config database.
	 */
	public static final String CONFIG_DATABASE_NAME = "config.db";

	/**
	 * The second file name, used when the constructor gets true. onCreate leaves the tables in its
	 * live-only block out of this file, which is why so many upgrade steps skip work when tempDb
	 * is set.
	 */
	public static final String CONFIG_TEMP_DATABASE_NAME = "config_temp.db";

	// true for the temporary config database
	private final boolean tempDb;

	/**
	 * Returns true for both files, whatever tempDb holds.
	 */
	@Override
	public boolean isUserSpecific() {
		return true;
	}

	/**
	 * @param tempDb
	 *            true if creating a temporary database. false if creating the
	 *            live database.
	 */
	public ConfigDatabaseHelper(boolean tempDb) {
		// The flag picks the file name before the base class is built, so one helper class serves
		// two independent files that share one version number and one upgrade chain.
		super(tempDb ? CONFIG_TEMP_DATABASE_NAME : CONFIG_DATABASE_NAME, DATABASE_VERSION);
		this.tempDb = tempDb;
	}

	/**
	 * Builds the complete current schema in one pass, each table through its own class's
	 * createTable. No upgrade block runs for a new file, so every column a migration adds must
	 * also be defined by the matching table class, or fresh installs and upgraded files end with
	 * different tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		ActionTable.createTable(db);
		ActionFormDefinitionTable.createTable(db);
		ActionGroupTable.TABLE.createTable(db);
		ActionRequiredChildStatusTable.TABLE.createTable(db);
		AttributeDefinition.TABLE.createTable(db);
		AttributeDisplayGroupTable.createTable(db);
		Category.TABLE.createTable(db);
		CategoryValue.TABLE.createTable(db);
		CodedDomainValueTable.createTable(db);
		DomainValueTable.createTable(db);
		FeatureLayerDefinitionTable.createTable(db);
		FieldDefinitionTable.createTable(db);
		FormDefinitionTable.createTable(db);
        GlobalParameterTable.createTable(db);
		MapLayerTable.createTable(db);
		MapServiceTable.createTable(db);
        Module.TABLE.createTable(db);
		ModuleIconTable.createTable(db);
        MapLayerSelectionTable.createTable(db);
		ModuleWorkOrderTypeTable.createTable(db);
		OnlineBasemapDefinitionTable.createTable(db);
        RelationshipTable.createTable(db);
        UserModuleTable.createTable(db);
		WorkOrderStatusTable.createTable(db);
		WorkOrderStatusGroupTable.createTable(db);
		WorkOrderTypeTable.createTable(db);
		WorkOrderTypeStatusActionTable.createTable(db);
        Script.TABLE.createTable(db);
        ScriptChain.TABLE.createTable(db);
        UserTable.createTable(db);
		UserAccount_IdentityProvider.TABLE.createTable(db);
		UserAccount_LicensedFeature.TABLE.createTable(db);
		UserAccount_OrganisationalUnit.TABLE.createTable(db);
		OrganisationalUnit.TABLE.createTable(db);
		Action_UserGroup.TABLE.createTable(db);
		UserGroup.TABLE.createTable(db);
		UserAccount_UserGroup.TABLE.createTable(db);

		DomainItemTypeMapLayer.TABLE.createTable(db);
		DomainItemClassification.TABLE.createTable(db);
		Module_DomainItemClassification.TABLE.createTable(db);
		DomainItemClassificationAction.TABLE.createTable(db);

		UserRole.TABLE.createTable(db);
		ActionRole.TABLE.createTable(db);
		DomainItemClassificationRole.getTABLE().createTable(db);
		UserWorkOrderType.getTABLE().createTable(db);
		UnitySubscriptions.getTABLE().createTable(db);
		WorkordertypeDefaultAction.getTABLE().createTable(db);
		ModuleWebMapConfig.getTABLE().createTable(db);

		// cityworks objects for lookup tables
		AssetType.getTABLE().createTable(db);

		// Tables created only in the live file. onUpgrade follows the same split by wrapping its
		// ALTER and UPDATE statements on the sync, artifact, licensed feature and CW tables in
		// !tempDb checks, since those statements would fail on a table that was never created.
		if (!tempDb) {
			Artifact.TABLE.createTable(db);
			ArtifactType.TABLE.createTable(db);
			UnityConfigSync.TABLE.createTable(db);
			IdentityProviderTable.createTable(db);
			UserPreferenceTable.createTable(db);
			LicensedFeature.TABLE.createTable(db);

			CWModule.getTABLE().createTable(db);
            CWEntity.getTABLE().createTable(db);
            CWInspectionTemplateEntityType.getTABLE().createTable(db);
            CWCustomField.getTABLE().createTable(db);
            CWWOTemplateBase.getTABLE().createTable(db);
            CWInspectionTemplate.getTABLE().createTable(db);
            CWServiceRequestTemplate.getTABLE().createTable(db);
		}
	}

	/**
	 * Upgrades from version 22 onwards to the current version - all other
	 * upgrades are unsupported.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The Temp or LIVE label separates the two files in the log, because both pass through the
		// same chain.
		LogUtils.i("Upgrading " + (tempDb ? "Temp" : "LIVE") + " config database from version " + oldVersion + " to "
				+ newVersion);
		// Only an upgrade to exactly DATABASE_VERSION from a lower version enters the chain; any
		// other pair falls to the else branch and throws. The blocks are separate ifs, not
		// else-ifs, so from version 150 the blocks for 151 through 156 all run in ascending order,
		// each seeing the schema the previous one left.
		if ((newVersion == DATABASE_VERSION) && (oldVersion < newVersion)) {
			// Versions below 22 have no migration path. Throwing stops the open before any
			// statement has changed the schema.
			if (oldVersion < 22) {
				String msg = "Can't upgrade database from legacy version " + oldVersion;
				LogUtils.e(msg);
				throw new RuntimeException(msg);
			}

			// new field in attributedefinition
			if (oldVersion < 23) {
				// The isLoggable check keeps the message concatenation from running when debug
				// logging is off; later blocks repeat this pattern.
				if (LogUtils.isLoggable(Log.DEBUG)) {
					LogUtils.d("Migrating attributedefinition to add parsevalueregex");
				}
				db.execSQL("ALTER TABLE attributedefinition ADD COLUMN parsevalueregex INTEGER;");
			}

			if (oldVersion < 24) {
				if (LogUtils.isLoggable(Log.DEBUG)) {
					LogUtils.d("Migrating action to add " + ActionTable.ActionColumn.SINGLEFORMONLY);
				}
				// getSqliteDefn supplies the column name and type. DEFAULT 0 gives every existing
				// action row 0 in the new column.
				db.execSQL("ALTER TABLE action ADD COLUMN "
						+ ActionTable.ActionColumn.SINGLEFORMONLY.getSqliteDefn() + " DEFAULT 0;");
			}

			// This block mixes a change to the live-only sync table with changes made in both
			// files; only the config_sync statements are guarded.
			if (oldVersion < 30) {
				if (!tempDb) {
					if (LogUtils.isLoggable(Log.DEBUG)) {
						LogUtils.d("Migrating " + UnityConfigSync.TABLE.getTableName()
								+ " to add serverurl and serverversion ");
					}
					// SQLite rejects ADD COLUMN with NOT NULL unless a non-NULL default is given,
					// so both columns carry a default that every existing sync row receives; for
					// example serverversion becomes '1.6' in each of them.
					db.execSQL("ALTER TABLE config_sync ADD COLUMN serverurl NOT NULL DEFAULT '';");
					db.execSQL("ALTER TABLE config_sync ADD COLUMN serverversion NOT NULL DEFAULT '1.6';");
				}

				if (LogUtils.isLoggable(Log.DEBUG)) {
					LogUtils.d("Dropping table localbasemapdefinition and adding user_preference");
				}
				UserPreferenceTable.createTable(db);
				// IF EXISTS lets the drop succeed whether or not the old basemap table is present.
				db.execSQL("DROP TABLE IF EXISTS localbasemapdefinition");

				if (LogUtils.isLoggable(Log.DEBUG)) {
					LogUtils.d("Migrating onlinebasemapdefinition to add "
							+ OnlineBasemapDefinitionTable.OnlineBasemapDefinitionColumn.TITLE + ", "
							+ OnlineBasemapDefinitionTable.OnlineBasemapDefinitionColumn.AUTHOR + " and "
							+ OnlineBasemapDefinitionTable.OnlineBasemapDefinitionColumn.COPYRIGHTTEXT);
				}
				// The three ADD COLUMN statements take name and type from the column enum of the
				// basemap table class, so they follow that enum as it stands when the upgrade
				// runs.
				db.execSQL("ALTER TABLE onlinebasemapdefinition ADD COLUMN "
						+ OnlineBasemapDefinitionTable.OnlineBasemapDefinitionColumn.TITLE.getSqliteDefn() + ";");
				db.execSQL("ALTER TABLE onlinebasemapdefinition ADD COLUMN "
						+ OnlineBasemapDefinitionTable.OnlineBasemapDefinitionColumn.AUTHOR.getSqliteDefn() + ";");
				db.execSQL("ALTER TABLE onlinebasemapdefinition ADD COLUMN "
						+ OnlineBasemapDefinitionTable.OnlineBasemapDefinitionColumn.COPYRIGHTTEXT.getSqliteDefn()
						+ ";");

			}

			if (oldVersion < 31) {
				// The trailing NULL lets every existing work order type hold no value in the new
				// column; the version 32 block adds the child type column the same way.
				db.execSQL("ALTER TABLE workordertype ADD COLUMN "
						+ WorkOrderTypeTable.WorkOrderTypeColumn.APPLICATION_ID.getSqliteDefn()
						+ " NULL;");
			}

			if (oldVersion < 32) {
				db.execSQL("ALTER TABLE workordertype ADD COLUMN "
						+ WorkOrderTypeTable.WorkOrderTypeColumn.CHILD_WORK_ORDER_TYPE_ID.getSqliteDefn()
						+ " NULL;");
			}

			// recreate the map layer tables and add map layer selection.
			if (oldVersion < 33) {
				// Drop the old versions that are not required any longer
				db.execSQL("DROP TABLE maplayer;");
				// The old tables are dropped without copying, so any map layer rows and layer
				// links they held are discarded.
				db.execSQL("DROP TABLE application_maplayer;");

				// ON CONFLICT REPLACE on the integer key means that inserting a row whose _id
				// already exists replaces the old row instead of failing.
				db.execSQL("CREATE TABLE maplayer (\n"
						+ "    _id            INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n"
						+ "    mapservice     INTEGER,\n" + "    label          TEXT,\n"
						+ "    featuretype    TEXT,\n" + "    layerindex     INTEGER,\n"
						+ "    layertype      TEXT,\n" + "    viewable       INTEGER,\n"
						+ "    layername      TEXT,\n" + "    workorderasset INTEGER,\n"
						+ "    identitycolumn TEXT,\n"
						+ "    sortorder      INTEGER NOT NULL\n" + ");\n");

				// The REPLACE resolution here belongs to the NOT NULL constraint, not to UNIQUE,
				// so inserting a duplicate id fails rather than replacing the existing row.
				db.execSQL("CREATE TABLE maplayerselection (\n"
						+ "    id               INTEGER UNIQUE\n"
						+ "                             NOT NULL ON CONFLICT REPLACE,\n"
						+ "    active           INTEGER NOT NULL,\n"
						+ "    version          INTEGER NOT NULL,\n"
						+ "    description      TEXT,\n"
						+ "    application_id   INTEGER NOT NULL,\n"
						+ "    maplayer_id      INTEGER NOT NULL,\n"
						+ "    selected         INTEGER NOT NULL,\n"
						+ "    searchable       INTEGER NOT NULL,\n"
						+ "    searchselected   INTEGER NOT NULL,\n"
						+ "    recorder         INTEGER NOT NULL,\n"
						+ "    downloadinterval INTEGER NOT NULL,\n"
						+ "    childasset       INTEGER NOT NULL\n" + ");\n");

				db.execSQL("CREATE TABLE mapservice (\n"
						+ "    _id         INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n"
						+ "    version     INTEGER,\n" + "    active      INTEGER,\n"
						+ "    description TEXT,\n" + "    resturl     TEXT,\n"
						+ "    mobileurl   TEXT,\n" + "    username    TEXT,\n"
						+ "    password    TEXT\n" + ");\n");
			}
			if (oldVersion < 35) {
				// NOT NULL requires the default, so every existing attribute and form definition
				// starts with cloneable 0.
				db.execSQL("ALTER TABLE attributedefinition ADD COLUMN cloneable INTEGER NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE formdefinition"
						+ " ADD COLUMN "
						+ FormDefinitionTable.FormDefinitionColumn.CLONEABLE.getSqliteDefn() + " NOT NULL DEFAULT 0");

				if (!tempDb) {
					// Existing sync rows first take 'NOT_REQUIRED' from the default, and the
					// UPDATE below overwrites it at once.
					db.execSQL("ALTER TABLE config_sync ADD COLUMN upgraderequired NOT NULL DEFAULT 'NOT_REQUIRED'");
					// An UPDATE without WHERE writes every row of the sync table. Each later block
					// that sets the marker overwrites the earlier value, so after one upgrade the
					// last writing block decides it. From version 140 the blocks for 141, 142,
					// 143, 144, 150, 153 and 154 write in turn, and RECOMMENDED_CONFIG from the
					// 154 block is what remains.
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 36) {
				// The child-group table is created first so that the old action rows can feed it
				// before their backup is dropped.
				ActionRequiredChildStatusTable.TABLE.createTable(db);
				// The action table is rebuilt by rename, create, copy and drop, which takes
				// requiredchildworkorderstatusgroup_id out of it; later blocks reuse this pattern
				// for other tables.
				db.execSQL("ALTER TABLE action RENAME TO  action_backup");
				ActionTable.createTable(db);
				// Only these four columns are copied; any other column the new action table
				// defines starts with its default.
				db.execSQL("INSERT INTO action (_id, description, tostatus_id, singleformonly) SELECT _id, description, tostatus_id, singleformonly FROM action_backup");
				// Example: action 5 with group 2 yields the row (5, 2), while action 6 with -1
				// yields none, so -1 and lower mean no required group.
				db.execSQL("INSERT INTO action_required_child_group (action_id, group_id) SELECT _id, requiredchildworkorderstatusgroup_id FROM action_backup where requiredchildworkorderstatusgroup_id > -1");
				db.execSQL("DROP TABLE action_backup");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED + "'");
				}
			}
			if (oldVersion < 37) {
				// The old domain value table keeps its rows under a backup name until they have
				// been copied into the new layout below.
				db.execSQL("ALTER TABLE domainvalue RENAME TO domainvalue_backup");

				// category and categoryvalue are created here with an _ID key; the version 58
				// block later rebuilds both and moves that key into an id column.
				db.execSQL("CREATE TABLE category (\n"
						+ "    _ID         INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n"
						+ "    ACTIVE      INTEGER NOT NULL,\n"
						+ "    VERSION     INTEGER NOT NULL,\n" + "    DESCRIPTION TEXT,\n"
						+ "    SORTORDER   INTEGER NOT NULL\n" + ");\n");
				db.execSQL("CREATE TABLE categoryvalue (\n"
						+ "    _ID         INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n"
						+ "    ACTIVE      INTEGER NOT NULL,\n"
						+ "    VERSION     INTEGER NOT NULL,\n" + "    DESCRIPTION TEXT,\n"
						+ "    CATEGORY    INTEGER NOT NULL,\n" + "    COLOUR      TEXT,\n"
						+ "    PRECEDENCE  INTEGER NOT NULL\n" + ");\n");
				DomainValueTable.createTable(db);

				// Column mapping: name becomes domainname, key becomes id and value becomes
				// description, while categoryvalue and score start NULL. Example: ('status', 'A',
				// 'Active') becomes ('status', 'A', 'Active', NULL, NULL).
				db.execSQL("INSERT INTO domainvalue (domainname, id, description, categoryvalue, score) SELECT name, key, value, null, null FROM domainvalue_backup");
				db.execSQL("DROP TABLE domainvalue_backup");

				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED + "'");
				}
			}

			if (oldVersion < 38) {
				db.execSQL("ALTER TABLE attributedisplaygroup_attributedefinition RENAME TO attDisplayGroupAtt_backup");
				// With the unique pair and REPLACE, a repeated (group, definition) pair replaces
				// the earlier row, so copying through INSERT ... SELECT also collapses any
				// duplicates the backup held.
				db.execSQL("CREATE TABLE attributedisplaygroup_attributedefinition ("
						+ "   attributedisplaygroup_id integer NOT NULL,"
						+ "   attributedefinition_id integer NOT NULL,"
						+ "   UNIQUE (attributedisplaygroup_id, attributedefinition_id) ON CONFLICT REPLACE)");
				db.execSQL("INSERT INTO attributedisplaygroup_attributedefinition"
						+ " (attributedisplaygroup_id, attributedefinition_id) "
						+ " SELECT attributedisplaygroup_id, attributedefinition_id FROM attDisplayGroupAtt_backup");
				db.execSQL("DROP TABLE attDisplayGroupAtt_backup");
			}

			if (oldVersion < 39) {
				db.execSQL("ALTER TABLE attributedefinition ADD COLUMN weighting FLOAT NULL");
				db.execSQL("ALTER TABLE formdefinition"
						+ " ADD COLUMN "
						+ FormDefinitionTable.FormDefinitionColumn.ONATTRIBUTECHANGED
								.getSqliteDefn());
			}

			if (oldVersion < 40) {
				// The many-to-many link between display groups and attribute definitions becomes a
				// single column on attributedefinition, so each attribute ends up in at most one
				// group.
				db.execSQL("ALTER TABLE attributedefinition ADD COLUMN attributedisplaygroup INTEGER NULL");
				// The correlated subquery fills each row from the link table. An attribute with no
				// link gets NULL, and one linked to several groups gets the first group the
				// subquery returns.
				db.execSQL("update attributedefinition set attributedisplaygroup = "
						+ "   (select x.attributedisplaygroup_id" + "     from attributedisplaygroup_attributedefinition x"
						+ "     where x.attributedefinition_id = attributedefinition._id)");
				db.execSQL("DROP TABLE attributedisplaygroup_attributedefinition");
				db.execSQL("ALTER TABLE attributeDisplayGroup RENAME TO attributeDisplayGroupBackup");
				AttributeDisplayGroupTable.createTable(db);
				// SELECT adgb.* followed by x.formdefinition_id relies on the new table holding
				// the old columns in the same order with the form column last. The inner join
				// drops groups no form links to and writes one row per form for a group linked to
				// two forms.
				db.execSQL("INSERT INTO attributeDisplayGroup "
						+ " SELECT adgb.*, x.formdefinition_id "
						+ " FROM attributeDisplayGroupBackup adgb "
						+ " INNER JOIN formdefinition_attributedisplaygroup x "
						+ "  ON adgb._id = x.attributedisplaygroup_id");
				// The link tables are dropped only after their data has been folded into the new
				// columns; dropping them first would lose that mapping.
				db.execSQL("DROP TABLE formdefinition_attributedisplaygroup");
				db.execSQL("DROP TABLE attributeDisplayGroupBackup");
			}
			if (oldVersion < 41) {
				// The artifact table exists only in the live file, as in onCreate.
				if (!tempDb) {
					db.beginTransaction();
					try {

						db.execSQL("ALTER TABLE " + Artifact.TABLE.getTableName() + " RENAME TO artifact_backup");
						db.execSQL("CREATE TABLE artifact (\n"
								+ "    _id             INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n"
								+ "    name            TEXT    NOT NULL,\n"
								+ "    description     TEXT,\n"
								+ "    filename        TEXT    NOT NULL,\n"
								+ "    releaseversion  TEXT    NOT NULL,\n"
								+ "    sizeinbytes     INTEGER NOT NULL,\n"
								+ "    artifacttype_id INTEGER NOT NULL,\n"
								+ "    status          TEXT    NOT NULL\n" + ");");

						// The hide flag becomes a text status: hide 1 gives 'Dismissed', while 0
						// or NULL gives 'Available'.
						db.execSQL("INSERT INTO "
								+ Artifact.TABLE.getTableName()
								+ " (_id, name, description, filename, releaseversion, sizeinbytes, artifacttype_id, status) "
								+ " SELECT _id, name, description, filename, releaseversion, sizeinbytes, artifacttype_id, CASE hide WHEN 1 THEN 'Dismissed' ELSE 'Available' END FROM artifact_backup");

						db.setTransactionSuccessful();
						db.execSQL("DROP TABLE artifact_backup");
					} finally {
						db.endTransaction();
					}
				}
			}

			if (oldVersion < 42) {
				// This block and those through version 60 wrap their statements in a transaction.
				// If a statement throws before setTransactionSuccessful, endTransaction in the
				// finally block runs on a transaction not marked successful, and its changes are
				// not kept.
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE domainvalue RENAME TO domainValue_backup");
					DomainValueTable.createTable(db);

					// Every copied domain value gets sort_order 0, and the marker update runs
					// inside the same transaction as the rebuild.
					db.execSQL("INSERT INTO domainvalue (domainname, id, description, categoryvalue, score, sort_order) "
							+ " SELECT domainname, id, description, categoryvalue, score, 0 FROM domainValue_backup");
					db.execSQL("DROP TABLE domainValue_backup");
					if (!tempDb) {
						db.execSQL("UPDATE "
								+ UnityConfigSync.TABLE.getTableName()
								+ " SET "
								+ "upgraderequired"
								+ " = '"
								+ UnityConfigSync.UpgradeRequired.RECOMMENDED + "'");
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}

			}
			if (oldVersion < 43) {
				db.beginTransaction();
				try {
					// mapLayer and maplayer name the same table, because SQLite matches table
					// names without regard to case; existing rows get NULL in the new rendererjson
					// columns.
					db.execSQL("ALTER TABLE mapLayer ADD COLUMN rendererjson TEXT NULL");
					db.execSQL("ALTER TABLE mapLayerSelection ADD COLUMN rendererjson TEXT NULL");
					if (!tempDb) {
						db.execSQL("UPDATE "
								+ UnityConfigSync.TABLE.getTableName()
								+ " SET "
								+ "upgraderequired"
								+ " = '"
								+ UnityConfigSync.UpgradeRequired.RECOMMENDED + "'");
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 44) {
				db.beginTransaction();
				try {
					// The map layer table is rebuilt to add layerdefinitionjson and opacity.
					db.execSQL("ALTER TABLE mapLayer RENAME TO mapLayer_backup");
					db.execSQL("CREATE TABLE maplayer (\n"
							+ "    _id            INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n"
							+ "    mapservice     INTEGER,\n" + "    label          TEXT,\n"
							+ "    featuretype    TEXT,\n" + "    layerindex     INTEGER,\n"
							+ "    layertype      TEXT,\n" + "    viewable       INTEGER,\n"
							+ "    layername      TEXT,\n" + "    workorderasset INTEGER,\n"
							+ "    identitycolumn TEXT,\n"
							+ "    sortorder      INTEGER NOT NULL,\n"
							+ "    layerdefinitionjson   TEXT,\n" + "    opacity   FLOAT\n"
							+ ");\n");
					// Explicit column lists on both sides leave the two new columns NULL in every
					// copied layer.
					db.execSQL("INSERT INTO mapLayer (_id, mapservice, label, featuretype, layerindex, layertype, viewable, layername, workorderasset, "
							+ "identitycolumn, sortorder) "
							+ " SELECT _id, mapservice, label, featuretype, layerindex, layertype, viewable, layername, workorderasset, identitycolumn,"
							+ " sortorder from maplayer_backup");
					db.execSQL("DROP TABLE mapLayer_backup");

					// maplayerselection gets the same rebuild, and its id again stays UNIQUE
					// without a REPLACE resolution.
					db.execSQL("ALTER TABLE mapLayerSelection RENAME TO mapLayerSelection_backup");
					db.execSQL("CREATE TABLE maplayerselection (\n"
							+ "    id               INTEGER UNIQUE NOT NULL ON CONFLICT REPLACE,\n"
							+ "    active           INTEGER NOT NULL,\n"
							+ "    version          INTEGER NOT NULL,\n"
							+ "    description      TEXT,\n"
							+ "    application_id   INTEGER NOT NULL,\n"
							+ "    maplayer_id      INTEGER NOT NULL,\n"
							+ "    selected         INTEGER NOT NULL,\n"
							+ "    searchable       INTEGER NOT NULL,\n"
							+ "    searchselected   INTEGER NOT NULL,\n"
							+ "    recorder         INTEGER NOT NULL,\n"
							+ "    downloadinterval INTEGER NOT NULL,\n"
							+ "    childasset       INTEGER NOT NULL,\n"
							+ "    layerdefinitionjson     TEXT,\n"
							+ "    opacity     FLOAT\n" + ");\n");

					db.execSQL("INSERT INTO mapLayerSelection (id, active, version, description, application_id, maplayer_id, selected, searchable, "
							+ "searchselected, recorder, downloadinterval, childasset) "
							+ " SELECT id, active, version, description, application_id, maplayer_id, selected, searchable, searchselected, recorder, downloadinterval, childasset"
							+ " FROM mapLayerSelection_backup ");
					db.execSQL("DROP TABLE mapLayerSelection_backup");

					if (!tempDb) {
						db.execSQL("UPDATE "
								+ UnityConfigSync.TABLE.getTableName()
								+ " SET "
								+ "upgraderequired"
								+ " = '"
								+ UnityConfigSync.UpgradeRequired.RECOMMENDED + "'");
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 45) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE mapLayerSelection ADD COLUMN extentjson TEXT NULL");
					if (!tempDb) {
						db.execSQL("UPDATE "
								+ UnityConfigSync.TABLE.getTableName()
								+ " SET "
								+ "upgraderequired"
								+ " = '"
								+ UnityConfigSync.UpgradeRequired.RECOMMENDED + "'");
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 46) {
				db.beginTransaction();
				try {
					// popupInfoJson goes on both map tables and spatialReference on map layers
					// only; each is NULL in existing rows.
					db.execSQL("ALTER TABLE mapLayerSelection ADD COLUMN popupInfoJson TEXT NULL");
					db.execSQL("ALTER TABLE mapLayer ADD COLUMN popupInfoJson TEXT NULL");
					db.execSQL("ALTER TABLE mapLayer ADD COLUMN spatialReference TEXT NULL");
					if (!tempDb) {
						db.execSQL("UPDATE "
								+ UnityConfigSync.TABLE.getTableName()
								+ " SET "
								+ "upgraderequired"
								+ " = '"
								+ UnityConfigSync.UpgradeRequired.RECOMMENDED + "'");
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 47) {
				db.beginTransaction();
				try {
					// The composite key with REPLACE means that re-inserting the same account and
					// provider pair replaces the row instead of adding a second one.
					db.execSQL("CREATE TABLE useraccount_identityprovider (" +
							" useraccount_id INTEGER NOT NULL, " +
							" identityprovider_id INTEGER NOT NULL," +
							" PRIMARY KEY (useraccount_id, identityprovider_id) ON CONFLICT REPLACE)");

					db.execSQL("CREATE TABLE identityprovider  ( id INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
							" active INTEGER NOT NULL, " +
							" version INTEGER NOT NULL, " +
							" description TEXT NULL," +
							" serverurl TEXT NULL," +
							" webmaps INTEGER NULL );");

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 48) {
				db.beginTransaction();
				try {
					db.execSQL("CREATE TABLE connectiontype (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
							"version INTEGER NULL, active INTEGER NOT NULL, description TEXT NULL, type TEXT NULL)");
					db.execSQL("CREATE TABLE positioningconfig (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
							"version INTEGER NULL, active INTEGER NOT NULL, description TEXT NULL, antennaHeight FLOAT NULL, " +
							"connectionType INTEGER NULL, geoidGridFile TEXT NULL)");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 49) {
				db.beginTransaction();
				try {
					db.execSQL("CREATE TABLE ntripserver ( id INTEGER PRIMARY KEY ON CONFLICT REPLACE, version INTEGER, active INTEGER NOT NULL, " +
							"description TEXT, correctionSrs TEXT, correctionDatum TEXT, correctionDatumTransformation TEXT);");

					db.execSQL("ALTER TABLE positioningconfig ADD COLUMN ntripServer INTEGER NULL");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 50) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE ntripserver ADD COLUMN correctionDatumTransformationForward INTEGER");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 51) {
				db.beginTransaction();
				try {
					// The ntrip server table built by the version 49 and 50 blocks is dropped and
					// recreated without copying, so its rows are lost; correctionSrs is gone and
					// correctionSpatialReference is new.
					db.execSQL("DROP TABLE ntripserver");
					db.execSQL("CREATE TABLE ntripserver ( id INTEGER PRIMARY KEY ON CONFLICT REPLACE, version INTEGER NULL, active INTEGER NOT NULL, " +
							"description TEXT NULL, correctionDatum TEXT NULL, correctionDatumTransformation TEXT NULL," +
							" correctionDatumTransformationForward INTEGER NULL," +
							" correctionSpatialReference TEXT NULL)");

					if (!tempDb) {
						db.execSQL("UPDATE "
								+ UnityConfigSync.TABLE.getTableName()
								+ " SET "
								+ "upgraderequired"
								+ " = '"
								+ UnityConfigSync.UpgradeRequired.RECOMMENDED + "'");
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

			if (oldVersion < 52) {
				if (!tempDb) {
					db.beginTransaction();
					try {
						// A second artifact rebuild, live file only: _id becomes id, sizeinbytes
						// becomes size and artifacttype_id becomes type, and every copied artifact
						// gets active 1 and version 0. filename is not in the copy list.
						db.execSQL("ALTER TABLE artifact RENAME TO artifact_backup");
						Artifact.TABLE.createTable(db);
						db.execSQL("INSERT INTO artifact (id, name, description, releaseversion, size, type, status, active, version) "
								+ " SELECT _id, name, description, releaseversion, sizeinbytes, artifacttype_id, status, 1, 0 FROM artifact_backup");
						db.execSQL("DROP TABLE artifact_backup");

						// The artifact type table is created inside the same transaction, so
						// either both changes are kept or neither is.
						ArtifactType.TABLE.createTable(db);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			}
			if (oldVersion < 53) {
				db.beginTransaction();
				try {
					// NOT NULL needs the default, so every existing work order type gets
					// formdefinition 4, the same literal the version 62 block matches on.
					db.execSQL("ALTER TABLE workordertype ADD COLUMN formdefinition INTEGER NOT NULL DEFAULT 4");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 54) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE attributeDefinition ADD COLUMN mapservice INTEGER NULL");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 55) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE mapService ADD COLUMN relatedservice INTEGER NULL");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

			if (oldVersion < 56) {
				db.beginTransaction();
				try {
					// Existing actions get a NULL scriptchain; the script and script chain tables
					// are created inside the same transaction.
					db.execSQL("ALTER TABLE action ADD COLUMN scriptchain INTEGER NULL");
					Script.TABLE.createTable(db);
					ScriptChain.TABLE.createTable(db);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

			if (oldVersion < 57) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE attributedefinition RENAME TO attributedefinition_backup");
					AttributeDefinition.TABLE.createTable(db);
					// Renames _id to id and formdefinition_id to formdefinition, and sets active
					// and supported to 1 for every copied row. Example: a backup row with _id 12
					// and formdefinition_id 3 becomes id 12, formdefinition 3, active 1, supported
					// 1.
					db.execSQL("INSERT INTO attributedefinition (active, supported, id," +
							"formdefinition,description,columnname,mandatory,length,aliasname,type," +
							"editable,editableineditmode,visibility,sortorder,defaultvalue,referencedatatable," +
							"dependentchanged,parsevalueregex,cloneable,weighting,attributedisplaygroup,mapservice) " +
							" select 1, 1, _id,formdefinition_id,description,columnname,mandatory," +
							"length,aliasname,type,editable,editableineditmode,visibility,sortorder," +
							"defaultvalue,referencedatatable,dependentchanged,parsevalueregex,cloneable," +
							"weighting,attributedisplaygroup,mapservice from attributedefinition_backup");
					db.execSQL("DROP TABLE attributedefinition_backup");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 58) {
				db.beginTransaction();
				try {
					// Both category tables, created with _ID by the version 37 block, are rebuilt
					// so that value becomes id.
					db.execSQL("ALTER TABLE categoryValue RENAME TO categoryValue_backup");
					CategoryValue.TABLE.createTable(db);
					// set highlight to default to 0
					db
							.execSQL("INSERT INTO categoryValue (id, active, version, description, category, colour, precedence, highlight)"
									+ " SELECT _id, active, version, description, category, colour, precedence, 0 FROM categoryValue_backup");
					db.execSQL("DROP TABLE categoryValue_backup");
					db.execSQL("ALTER TABLE category RENAME TO category_backup");
					Category.TABLE.createTable(db);
					db
							.execSQL("INSERT INTO category (id, active, version, description, sortOrder)"
									+ " SELECT _id, active, version, description, sortOrder FROM category_backup");
					db.execSQL("DROP TABLE category_backup");
					if (!tempDb) {
						db.execSQL("UPDATE "
								+ UnityConfigSync.TABLE.getTableName()
								+ " SET "
								+ "upgraderequired"
								+ " = '"
								+ UnityConfigSync.UpgradeRequired.RECOMMENDED + "'");
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if (oldVersion < 59) {
				db.beginTransaction();
				try {
					// all id's that are numbers
					// will be treated as numbers in any comparisons
					db.execSQL("ALTER TABLE domainValue ADD COLUMN keytype INTEGER NOT NULL DEFAULT 0");
					// Example: an id '12' equals CAST('12' AS INTEGER), which is 12, and gets
					// keytype 1; 'AB' casts to 0 and '1.5' casts to 1, neither equal to the
					// original, so both keep 0.
					db.execSQL("UPDATE domainValue SET keyType = 1 WHERE CAST(id AS INTEGER) = id");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

			if (oldVersion < 60) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE application RENAME TO application_backup");
                    Module.TABLE.createTable(db);
					// _id moves to id, and every copied module gets active 1 and configVersion 1.
					db.execSQL("INSERT INTO application (id, description, enabled, defaultScreen, active, configVersion) "
							+
							" SELECT _id, description, enabled, defaultScreen, 1, 1" +
							" FROM application_backup");
					db.execSQL("DROP TABLE application_backup");

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}

			}

			if (oldVersion < 61) {
				db.execSQL("ALTER TABLE formDefinition ADD COLUMN name TEXT NULL");
			}
			if (oldVersion < 62) {
				// insert our child work order type and forms attributes
				// into every existing work order forms
				// NOT TRANSACTIONED AT PRESENT
				db
						.execSQL("INSERT INTO attributeDefinition (id, active, description, attributeDisplayGroup, cloneable, columnName, editable,"
								+ " editableInEditMode, formDefinition, length, mandatory, parseValueRegex, sortOrder, supported,"
								+ " type, visibility, weighting)"
								+ "\nSELECT "
								+ (Long.MAX_VALUE - 1)
								+ ", 1, 'work_order_child_work_orders', attributeDisplayGroup, 0, 'ANDROID_DUMMY_PLACEHOLDER"
								+ (Long.MAX_VALUE - 1)
								+ "', 0, 0, 4, 0, 0, 'summary', 100, 1, '"
								+ "FieldTypeChildWorkOrders"
								+ "', 1, 0"
								+ "\nFROM attributeDefinition"
								+ "\nWHERE formDefinition = 4"
								+ "\n  AND columnName = 'notes'"
								+ "\n  AND NOT EXISTS ("
								+ "\n    SELECT 1 FROM attributeDefinition"
								+ "\n    WHERE formDefinition = 4"
								+ "\n      AND type = '"
								+ "FieldTypeChildWorkOrders"
								+ "'"
								+ "\n      AND parseValueRegex = 'summary'"
								+ "\n)");
				// The second placeholder uses Long.MAX_VALUE - 2, that is 9223372036854775805,
				// matches on type 'FieldTypeForms' alone, sorts at 101 after the first at 100, and
				// leaves parseValueRegex NULL.
				db
						.execSQL("INSERT INTO attributeDefinition (id, active, description, attributeDisplayGroup, cloneable, columnName, editable,"
								+ " editableInEditMode, formDefinition, length, mandatory, parseValueRegex, sortOrder, supported,"
								+ " type, visibility, weighting)"
								+ "\nSELECT "
								+ (Long.MAX_VALUE - 2)
								+ ", 1, 'work_order_forms', attributeDisplayGroup, 0, 'ANDROID_DUMMY_PLACEHOLDER"
								+ (Long.MAX_VALUE - 2)
								+ "', 0, 0, 4, 0, 0, null, 101, 1, '"
								+ "FieldTypeForms"
								+ "', 1, 0"
								+ "\nFROM attributeDefinition"
								+ "\nWHERE formDefinition = 4"
								+ "\n  AND columnName = 'notes'"
								+ "\n  AND NOT EXISTS ("
								+ "\n    SELECT 1 FROM attributeDefinition"
								+ "\n    WHERE formDefinition = 4"
								+ "\n      AND type = '"
								+ "FieldTypeForms"
								+ "'" + "\n);\n");
			}
			if (oldVersion < 63) {
				db.execSQL("ALTER TABLE formDefinition ADD COLUMN dataDeletable INTEGER NULL");
				db.execSQL("ALTER TABLE formDefinition ADD COLUMN externalId TEXT NULL");
				// The UPDATE sets dataDeletable to 0 on every form definition, while externalId
				// stays NULL.
				db.execSQL("UPDATE formDefinition SET dataDeletable = 0");

				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 64) {
				// DEFAULT 1 gives every existing basemap the value 1, while later inserts may
				// still store NULL.
				db.execSQL("ALTER TABLE onlinebasemapdefinition ADD COLUMN singleFusedMapCache INTEGER NULL DEFAULT 1");
			}
			if (oldVersion < 65) {
				if (!tempDb) {
					db.beginTransaction();
					try {
						db.execSQL("ALTER TABLE organisation ADD COLUMN tenant TEXT NULL");
						// the organisation needs to be cleared out
						db.execSQL("DELETE FROM organisation");
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			}
			if (oldVersion < 66) {
				if (!tempDb) {
					db.execSQL("ALTER TABLE artifact ADD COLUMN external INTEGER NOT NULL DEFAULT 0 ");

				}
			}
			if (oldVersion < 67) {
				// Rows of the dropped link table are not moved into the new
				// globalparameter.useraccount column, which starts NULL.
				db.execSQL("DROP TABLE useraccount_globalparameter");
				db.execSQL("ALTER TABLE globalparameter ADD COLUMN useraccount INTEGER NULL");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED + "'");
				}
			}
			if (oldVersion < 68) {
				db.execSQL("ALTER TABLE codeddomainvalue ADD COLUMN keytype INTEGER NULL");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 69) {
				// maplayerselection is rebuilt to replace the recorder column with a text
				// recordertype column.
				db.execSQL("ALTER TABLE maplayerselection RENAME TO maplayerselection_backup");

				db.execSQL("CREATE TABLE IF NOT EXISTS maplayerselection (\n"
						+ "  id integer UNIQUE NOT NULL,\n"
						+ "  active integer NOT NULL,\n"
						+ "  version integer NOT NULL,\n"
						+ "  description text,\n"
						+ "  application_id integer NOT NULL,\n"
						+ "  maplayer_id integer NOT NULL,\n"
						+ "  selected integer NOT NULL,\n"
						+ "  searchable integer NOT NULL,\n"
						+ "  searchselected integer NOT NULL,\n"
						+ "  recordertype text,\n"
						+ "  downloadinterval integer NOT NULL,\n"
						+ "  childasset integer NOT NULL,\n"
						+ "  layerdefinitionjson text,\n"
						+ "  opacity float,\n"
						+ "  extentjson text,\n"
						+ "  popupinfojson text\n" + ");");

				// The select list leaves out recorder, so its values disappear with the backup.
				db.execSQL("INSERT INTO maplayerselection (id, active, version, description, application_id, "
						+ "maplayer_id, selected, searchable, searchselected, downloadinterval, childasset, "
						+ "layerdefinitionjson, opacity, extentjson, popupinfojson) "
						+ " SELECT id, active, version, description, application_id, maplayer_id, selected, searchable, searchselected,"
						+ " downloadinterval, childasset, layerdefinitionjson, opacity, extentjson, popupinfojson FROM maplayerselection_backup");

				db.execSQL("DROP TABLE maplayerselection_backup");

				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG + "'");
				}
			}
			if (oldVersion < 70) {
				// SQLite gives a column declared BOOLEAN numeric affinity; existing layers get
				// NULL.
				db.execSQL("ALTER TABLE maplayer ADD COLUMN online BOOLEAN");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG + "'");
				}
			}
			if (oldVersion < 71) {
				if (!tempDb) {
					// This block changes no schema; it only sets the marker, as the 84, 92, 110
					// and 112 blocks also do.
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG + "'");
				}
			}
			// add licensed features
			if (oldVersion < 72) {
				if (!tempDb) {
					db.beginTransaction();
					try {
						// The licensed feature tables exist only in the live file, matching
						// onCreate.
						db.execSQL("CREATE TABLE useraccount_licensedfeature (" +
								" useraccount_id INTEGER NOT NULL, " +
								" licensedfeature_id INTEGER NOT NULL," +
								" PRIMARY KEY (useraccount_id, licensedfeature_id) ON CONFLICT REPLACE)");

						db.execSQL("CREATE TABLE licensedfeature  ( id INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
								" enabled INTEGER NOT NULL, " +
								" externalid TEXT NOT NULL," +
								" licensekeys TEXT NULL);");

						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			}
			if (oldVersion < 73) {
				if (!tempDb) {
					// NOT NULL needs a default, so existing features get active 1 and version 1.
					db.execSQL("ALTER TABLE licensedfeature ADD COLUMN active INTEGER NOT NULL default 1");
					db.execSQL("ALTER TABLE licensedfeature ADD COLUMN version INTEGER NOT NULL default 1");
					db.execSQL("ALTER TABLE licensedfeature ADD COLUMN description TEXT NULL");
				}
			}
			if (oldVersion < 74) {
				if (!tempDb) {
					// add SSO functionality
					db.execSQL("ALTER TABLE organisation ADD COLUMN sso INTEGER NON NULL DEFAULT 0");
					// clientid and authorityurl start NULL in existing organisation rows, and the
					// marker is set to FORCE_CONFIG.
					db.execSQL("ALTER TABLE organisation ADD COLUMN clientid TEXT NULL");
					db.execSQL("ALTER TABLE organisation ADD COLUMN authorityurl TEXT NULL");
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG
							+ "'");
				}
			}

			if (oldVersion < 75) {
				if (!tempDb) {
					// add SSO functionality
					db.execSQL("ALTER TABLE organisation ADD COLUMN ssotokenexchangeurl TEXT NULL");
					db.execSQL("ALTER TABLE organisation ADD COLUMN ssoresource TEXT NULL");
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG
							+ "'");
				}
			}
			if (oldVersion < 76) {
				if (!tempDb) {
					db.execSQL("ALTER TABLE useraccount ADD COLUMN local_full_username TEXT NULL");
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG
							+ "'");
				}
			}

			if (oldVersion < 77) {
				// attributedefinition is rebuilt so that its key becomes the pair (formDefinition,
				// id).
				db.execSQL("ALTER TABLE attributeDefinition RENAME TO attributeDefinition_backup");
				// With the composite key and REPLACE, id 10 can exist on form 1 and on form 2 at
				// once, while a second id 10 on form 1 replaces the first.
				db.execSQL("CREATE TABLE attributedefinition (\n"
						+
						"    id                    INTEGER NOT NULL,\n"
						+
						"    version               INTEGER,\n"
						+
						"    active                INTEGER NOT NULL,\n"
						+
						"    description           TEXT,\n"
						+
						"    aliasName             TEXT,\n"
						+
						"    attributeDisplayGroup INTEGER,\n"
						+
						"    cloneable             INTEGER NOT NULL,\n"
						+
						"    columnName            TEXT    NOT NULL,\n"
						+
						"    defaultValue          TEXT,\n"
						+
						"    dependentChanged      TEXT,\n"
						+
						"    editable              INTEGER NOT NULL,\n"
						+
						"    editableInEditMode    INTEGER NOT NULL,\n"
						+
						"    formdefinition        INTEGER NOT NULL,\n"
						+
						"    length                INTEGER NOT NULL,\n"
						+
						"    mandatory             INTEGER,\n"
						+
						"    mapService            INTEGER,\n"
						+
						"    parent                INTEGER,\n"
						+
						"    parseValueRegex       TEXT,\n"
						+
						"    referenceDataTable    TEXT,\n"
						+
						"    sortOrder             INTEGER NOT NULL,\n"
						+
						"    supported             INTEGER,\n"
						+
						"    type                  TEXT    NOT NULL,\n"
						+
						"    visibility            INTEGER NOT NULL,\n"
						+
						"    weighting             FLOAT,\n"
						+
						"    PRIMARY KEY (\n"
						+
						"        formDefinition,\n"
						+
						"        id\n"
						+
						"    )\n"
						+
						"    ON CONFLICT REPLACE\n"
						+
						");\n");
				// The INSERT has no column list, so it relies on the SELECT naming the same 24
				// columns in the same order as the CREATE above.
				db.execSQL("INSERT INTO attributeDefinition "
						+
						" SELECT "
						+
						"    id,\n"
						+
						"    version,\n"
						+
						"    active,\n"
						+
						"    description,\n"
						+
						"    aliasName,\n"
						+
						"    attributeDisplayGroup,\n"
						+
						"    cloneable,\n"
						+
						"    columnName,\n"
						+
						"    defaultValue,\n"
						+
						"    dependentChanged,\n"
						+
						"    editable,\n"
						+
						"    editableInEditMode,\n"
						+
						"    formdefinition,\n"
						+
						"    length,\n"
						+
						"    mandatory,\n"
						+
						"    mapService,\n"
						+
						"    parent,\n"
						+
						"    parseValueRegex,\n"
						+
						"    referenceDataTable,\n"
						+
						"    sortOrder,\n"
						+
						"    supported,\n"
						+
						"    type,\n"
						+
						"    visibility,\n"
						+
						"    weighting\n"
						+
						" from attributeDefinition_backup");

				db.execSQL("drop table attributeDefinition_backup");
			}

			/**
			 * Update existing layers with the text value of the enumerated type for geometryType.
			 */
			if (oldVersion < 78) {
				// Example: 'POINT' becomes 'esriGeometryPoint'. The ELSE branch keeps any other
				// value, so a value already in the long form passes through unchanged.
				db.execSQL("UPDATE featureLayerDefinition SET geometryType = "

				// convert from enum name into esri string
						+ " CASE geometryType "
						+ "   WHEN 'POINT' THEN 'esriGeometryPoint' "
						+ "  WHEN 'POLYLINE' THEN 'esriGeometryPolyline' "
						+ "  WHEN 'POLYGON' THEN 'esriGeometryPolygon' "
						+ "  ELSE geometryType "
						+ " END");
			}
			if (oldVersion < 79) {
				db.execSQL("ALTER TABLE formdefinition ADD COLUMN FORM_TYPE TEXT NULL");

			}
			if (oldVersion < 80) {
				if (!tempDb) {
					// Both columns go on the live-only artifact table and start NULL.
					db.execSQL("ALTER TABLE artifact ADD COLUMN wifi TEXT NULL");
					db.execSQL("ALTER TABLE artifact ADD COLUMN mobile TEXT NULL");
				}
			}
			if (oldVersion < 81) {
				db.execSQL("ALTER TABLE attributeDisplayGroup RENAME TO attributeDisplayGroup_backup");

				// Keying display groups by (_id, formDefinition) lets one group id exist on
				// several forms; a repeated pair replaces the earlier row.
				db.execSQL("CREATE TABLE attributedisplaygroup (\n"
						+
						"    _id            INTEGER NOT NULL, \n"
						+
						"    description    TEXT    NOT NULL, \n"
						+
						"    sortorder      INTEGER NOT NULL, \n"
						+
						"    formdefinition INTEGER NOT NULL, \n"
						+
						"    PRIMARY KEY (_id, formDefinition) ON CONFLICT REPLACE \n"
						+
						")"
				);
				db.execSQL("INSERT INTO attributeDisplayGroup (_id, description, sortorder, formdefinition) "
						+
						" SELECT _id, description, sortorder, formdefinition "
						+
						"FROM attributeDisplayGroup_backup "
				);
				db.execSQL("drop table attributeDisplayGroup_backup");
			}
			if (oldVersion < 82) {
				// Every existing module starts visible with 1.
				db.execSQL("ALTER TABLE application ADD COLUMN visible INTEGER NOT NULL DEFAULT 1");
			}
			if (oldVersion < 83) {
				db.execSQL("CREATE TABLE organisationalunit (\n" +
						"    id          INTEGER NOT NULL,\n" +
						"    version     INTEGER,\n" +
						"    active      INTEGER NOT NULL,\n" +
						"    description TEXT    NOT NULL,\n" +
						"    shortCode   TEXT    NOT NULL,\n" +
						"    PRIMARY KEY (\n" +
						"        id\n" +
						"    )\n" +
						"    ON CONFLICT REPLACE\n" +
						");\n");

				db.execSQL("CREATE TABLE useraccount_organisationalunit ( useraccount_id INTEGER NOT NULL, " +
						" organisationalunit_id INTEGER NOT NULL," +
						" PRIMARY KEY (useraccount_id, organisationalunit_id) ON CONFLICT REPLACE)");

				if (!tempDb) {
					// recreate the user accounts
					db.execSQL("DROP TABLE useraccount");
					// UserTable.createTable builds the account table afresh, so every stored user
					// account is lost; the 85 and 90 blocks do the same.
					UserTable.createTable(db);
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 84) {
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 85) {
				// The config column is added in both files, while the account reset below runs
				// only in the live one.
				db.execSQL("ALTER TABLE attributedefinition ADD COLUMN config TEXT DEFAULT NULL");
				if (!tempDb) {
					// nuke the users
					db.execSQL("DROP TABLE useraccount");
					UserTable.createTable(db);
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}

			if (oldVersion < 87) {
				// Each of the three tables keys on its id columns with REPLACE, so a re-sent row
				// overwrites the stored one.
				db.execSQL("CREATE TABLE usergroup ( id INTEGER  NOT NULL  , version INTEGER  NULL  , active INTEGER  NOT NULL  , description TEXT  NULL  , parent_usergroup_id INTEGER  NULL  , PRIMARY KEY (id) ON CONFLICT REPLACE )");
				db.execSQL("CREATE TABLE action_usergroup (action_id INTEGER NOT NULL, usergroup_id INTEGER NOT NULL , PRIMARY KEY (action_id, usergroup_id) ON CONFLICT REPLACE )");
				db.execSQL("CREATE TABLE useraccount_usergroup (useraccount_id INTEGER NOT NULL, usergroup_id INTEGER NOT NULL , PRIMARY KEY (useraccount_id, usergroup_id) ON CONFLICT REPLACE )");
			}

			// The 93 block repeats these indexes with IF NOT EXISTS, so in one upgrade from below
			// 88 it finds them already built and does nothing.
			if (oldVersion < 88) {
				// add indices for relationship and domain value lookups
				db.execSQL("CREATE INDEX iRelationshipParent on relationship(parent_attributedefinition_id)");
				db.execSQL("CREATE INDEX iDomainValueName on domainValue(domainname)");

			}
			// Rows already of type FieldTypeDomainItems also get their columnName overwritten. In
			// an upgrade from below 62, the child work order placeholder inserted by the 62 block
			// ends here with type FieldTypeDomainItems.
			if (oldVersion < 89) {
				// give child work order and domain item attributes the same
				// type and column name
				db.execSQL("UPDATE attributeDefinition SET type = '"
						+ "FieldTypeDomainItems" + "', " +
						"columnName = '" +
						"_CHILD_DOMAIN_ITEM_COLUMN_NAME_OLD_SERVERS" + "' " +
						"WHERE type in (" +
						"'FieldTypeChildWorkOrders', " +
						"'FieldTypeDomainItems')");

			}
			if (oldVersion < 90) {
				if (!tempDb) {
					// nuke user accounts
					db.execSQL("DROP TABLE useraccount");
					UserTable.createTable(db);
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 91) {
				// This table has no key or unique constraint, so inserting the same row twice
				// stores two rows.
				db.execSQL("CREATE TABLE domainitemtypemaplayer ( attributeDefinition INTEGER  NULL  , compatibleDomainItemTypeId INTEGER  NULL  , compatibleMapLayerId INTEGER  NULL  , domainItemTypeId INTEGER  NULL   )");
			}
			if (oldVersion < 92) {
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 93) {
				// add indices for relationship and domain value lookups
				db.execSQL("CREATE INDEX IF NOT EXISTS iRelationshipParent on relationship(parent_attributedefinition_id)");
				db.execSQL("CREATE INDEX IF NOT EXISTS iDomainValueName on domainValue(domainname)");

			}
			if (oldVersion < 94) {
				// recreate the table with the formdefinition column,
				// relying on a forced config sync to repopulate it
				db.execSQL("DROP TABLE workordertype");
				// The work order type table is recreated empty; none of its earlier rows are
				// copied.
				db.execSQL("CREATE TABLE workordertype (\n"
						+
						"    _id                      INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n"
						+
						"    description              TEXT,\n"
						+
						"    initialstatus_id         INTEGER NOT NULL,\n"
						+
						"    application_id           INTEGER,\n"
						+
						"    child_work_order_type_id INTEGER,\n"
						+
						"    formdefinition           INTEGER NOT NULL\n"
						+
						");\n");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}

			if (oldVersion < 95) {
				db.execSQL("DROP TABLE application_workordertype");
				// parent is part of the key, so the same work order type can be listed for one
				// module once as a parent and once not.
				db.execSQL("CREATE TABLE application_workordertype (\n"
						+
						"    application_id   INTEGER NOT NULL,\n"
						+
						"    workordertype_id INTEGER NOT NULL,\n" +
						"    parent INTEGER NOT NULL DEFAULT FALSE," +
						"    PRIMARY KEY (application_id, workordertype_id, parent) ON CONFLICT REPLACE\n"
						+
						");");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}

			if (oldVersion < 96) {
				db.execSQL("CREATE TABLE module_domainitemclassification ( application_id INTEGER NOT NULL, " +
						" domainitemclassification_id INTEGER NOT NULL," +
						" PRIMARY KEY (application_id, domainitemclassification_id) ON CONFLICT REPLACE)");

				db.execSQL("CREATE TABLE domainitemclassification ( id INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
						" version INTEGER, " +
						" alias TEXT, " +
						" formDefinition INTEGER, " +
						" icon INTEGER, " +
						" manualCreationAllowed INTEGER);");

				db.execSQL("ALTER TABLE formdefinition ADD COLUMN card_config TEXT DEFAULT NULL");
				db.execSQL("ALTER TABLE formdefinition ADD COLUMN sort_config TEXT DEFAULT NULL");
				db.execSQL("ALTER TABLE formdefinition ADD COLUMN filter_config TEXT DEFAULT NULL");
				// This adds the seventh work order type column that the 99 block copies with
				// SELECT *.
				db.execSQL("ALTER TABLE workordertype ADD COLUMN domain_item_classification_id INTEGER DEFAULT NULL");

				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}

			if (oldVersion < 97) {
				db.execSQL("ALTER TABLE formdefinition ADD COLUMN attachment_config TEXT DEFAULT NULL");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 98) {
				db.execSQL("ALTER TABLE attributeDefinition ADD COLUMN allowMultiSelect INTEGER DEFAULT NULL");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}

			if (oldVersion < 99) {
				db.execSQL("ALTER TABLE workordertype RENAME TO workordertype_backup");
				db.execSQL("CREATE TABLE workordertype (\n" +
						"    _id                           INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n" +
						"    description                   TEXT,\n" +
						"    initialstatus_id              INTEGER NOT NULL,\n" +
						"    application_id                INTEGER,\n" +
						"    child_work_order_type_id      INTEGER,\n" +
						"    formdefinition                INTEGER NOT NULL,\n" +
						"    domain_item_classification_id INTEGER NULL)");

				// SELECT * relies on the backup holding the same seven columns in the same order:
				// the six from the 94 block, then domain_item_classification_id from the 96 block.
				db.execSQL("INSERT INTO workordertype SELECT * from workordertype_backup");
				db.execSQL("DROP TABLE workordertype_backup");
			}
			if (oldVersion < 100) {
				db.execSQL("ALTER TABLE formdefinition ADD COLUMN scoring_enabled INTEGER DEFAULT 0");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 101) {
				if (!tempDb) {
					db.execSQL("DROP TABLE useraccount");
					// Live file only; the 102 block below then drops and recreates the account
					// table again, in both files.
					db.execSQL("CREATE TABLE useraccount (\n" +
							"\t_id  \t\t\t\t\tINTEGER PRIMARY KEY ON CONFLICT REPLACE,\n" +
							"\tusername \t\t\t\tTEXT NOT NULL,\n" +
							"\tdisplayname \t\t\tTEXT NOT NULL,\n" +
							"\tpasswordexpiry \t\t\tINTEGER,\n" +
							"\tlocal_password_hash \tTEXT,\n" +
							"\tlocal_full_username \tTEXT,\n" +
							"\tactive \t\t\t\t\tINTEGER,\n" +
							"\tis_supervisor \t\t\tINTEGER,\n" +
							"\tis_technician \t\t\tINTEGER)");
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG
							+ "'");
				}
			}
			if (oldVersion < 102) {
				// IF EXISTS tolerates a missing table. Unlike the 101 block, this one runs for the
				// temporary file as well.
				db.execSQL("DROP TABLE IF EXISTS useraccount");
				db.execSQL("CREATE TABLE useraccount (\n" +
						"\t_id  \t\t\t\t\tINTEGER PRIMARY KEY ON CONFLICT REPLACE,\n" +
						"\tusername \t\t\t\tTEXT NOT NULL,\n" +
						"\tdisplayname \t\t\tTEXT NOT NULL,\n" +
						"\tpasswordexpiry \t\t\tINTEGER,\n" +
						"\tlocal_password_hash \tTEXT,\n" +
						"\tlocal_full_username \tTEXT,\n" +
						"\tactive \t\t\t\t\tINTEGER,\n" +
						"\tis_supervisor \t\t\tINTEGER,\n" +
						"\tis_technician \t\t\tINTEGER)");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG
							+ "'");
				}
			}

			if (oldVersion < 103) {
				db.execSQL("ALTER TABLE domainitemclassification ADD COLUMN shortCode TEXT DEFAULT NULL");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG + "'");
				}
			}

			if (oldVersion < 104) {
				// recreate with a unique constraint and strip out the duplicates
				db.execSQL("ALTER TABLE domainValue RENAME TO domainValueBackup");
				db.execSQL("CREATE TABLE domainvalue (\n" +
						"    domainname    TEXT    NOT NULL,\n" +
						"    id            TEXT    NOT NULL,\n" +
						"    description   TEXT    NOT NULL,\n" +
						"    categoryvalue INTEGER,\n" +
						"    score         FLOAT,\n" +
						"    sort_order    INTEGER,\n" +
						"    keytype       INTEGER NOT NULL\n" +
						"                          DEFAULT 0,\n" +
						"    CONSTRAINT cDomainNameId UNIQUE (domainName, id) ON CONFLICT REPLACE\n" +
						")");
				// Duplicates collapse into one row per (domainname, id), with each column taking
				// its own MAX, so the kept row can mix values from different duplicates. Example:
				// descriptions 'Alpha' and 'Beta' for the same key leave 'Beta'.
				db.execSQL("INSERT INTO domainvalue (domainName, id, description, categoryValue, score, sort_order, keyType)\n" +
						"SELECT domainname,\n" +
						"    id,\n" +
						"    MAX(description) description,\n" +
						"    MAX(categoryValue) categoryValue,\n" +
						"    MAX(score) score,\n" +
						"    MAX(sort_order) sort_order,\n" +
						"    MAX(keytype) keytype\n" +
						"FROM domainvaluebackup\n" +
						"GROUP BY domainname, id");
				db.execSQL("DROP TABLE domainvaluebackup");
			}
			if (oldVersion < 105) {
				db.execSQL("ALTER TABLE application ADD COLUMN filter TEXT DEFAULT NULL");
			}
			if (oldVersion < 106) {
				// Looks up the column first, because ADD COLUMN fails on a name that is already
				// present. In one upgrade from below 103, the 103 block has just added shortCode,
				// so this block finds it and skips both the ALTER and the marker update.
				boolean shortCodeColumnExists = false;
				Cursor c = null;
				String columnToFind = "shortCode";
				try {
					// read the table's columns using PRAGMA
					c = db.rawQuery("PRAGMA table_info('domainitemclassification')", null);
					while (c.moveToNext()) {
						int index = c.getColumnIndex("name");
						String column = c.getString(index);
						if (columnToFind.equalsIgnoreCase(column)) {
							shortCodeColumnExists = true;
							break;
						}
					}
				} finally {
					// The cursor is closed in finally, so it is released even if reading a row
					// throws.
					if (c != null) {
						c.close();
					}
				}
				// only add if not already there
				if (!shortCodeColumnExists) {
					db.execSQL("ALTER TABLE domainitemclassification ADD COLUMN shortCode TEXT DEFAULT NULL");
					if (!tempDb) {
						db.execSQL("UPDATE "
								+ UnityConfigSync.TABLE.getTableName()
								+ " SET "
								+ "upgraderequired"
								+ " = '"
								+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG + "'");
					}
				}
			}
            if (oldVersion < 107) {
                // Every existing module link starts with sortOrder 0.
                db.execSQL("ALTER TABLE module_domainitemclassification ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0");
            }

			if (oldVersion < 108) {
				// Every existing domain value starts active with 1.
				db.execSQL("ALTER TABLE domainValue ADD COLUMN active INTEGER NOT NULL DEFAULT 1");
			}
			if (oldVersion < 109) {
				db.execSQL("ALTER TABLE relationship ADD COLUMN defaultValue INTEGER NULL");
			}
			if (oldVersion < 110) {
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG + "'");
				}
			}

			if (oldVersion < 111) {
				// The index covers lookups that filter on feature layer URL and field name
				// together.
				db.execSQL("CREATE INDEX iCodedDomainValueUrlField ON codedDomainValue(featureLayerUrl, fieldName)");
			}
			if (oldVersion < 112) {
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG + "'");
				}
			}
			if (oldVersion < 113) {
				// create the tables here and set the upgrade required to be
				// force config
				db.execSQL("CREATE TABLE user_role (user_id INTEGER  NOT NULL, role_internal_name TEXT NOT NULL, role_id INTEGER, PRIMARY KEY (user_id, role_internal_name) ON CONFLICT REPLACE )");
				// The role tables key on role_internal_name, with role_id left nullable.
				db.execSQL("CREATE TABLE action_role (action_id INTEGER NOT NULL, role_internal_name TEXT, role_id INTEGER, PRIMARY KEY (action_id, role_internal_name) ON CONFLICT REPLACE)");
				db.execSQL("CREATE TABLE domain_item_classification_role (classification_id INTEGER  NOT NULL," +
						"role_internal_name TEXT, role_id INTEGER, PRIMARY KEY (classification_id, role_internal_name) ON CONFLICT REPLACE )");
				db.execSQL("CREATE TABLE domainitemclassification_action (action_id INTEGER  NOT NULL, " +
						"classification_id INTEGER  NOT NULL," +
						"PRIMARY KEY (classification_id, action_id) ON CONFLICT REPLACE )");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 114) {
				// Here the column name comes from the enum constant's string form, whereas the
				// version 24 block used getSqliteDefn for its column.
				db.execSQL("ALTER TABLE action"
						+ " ADD COLUMN " + ActionTable.ActionColumn.ACTIONTYPE
						+ " TEXT NULL DEFAULT NULL");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 115) {
				db.execSQL("ALTER TABLE user_role rename to user_role_backup");
				db.execSQL("CREATE TABLE user_role (user_name TEXT NOT NULL, role_internal_name TEXT NOT NULL, role_id INTEGER, PRIMARY KEY (user_name, role_internal_name) ON CONFLICT REPLACE )");
				// Example: a role row for user_id 7, where account 7 has username 'jo', becomes
				// ('jo', role_internal_name, role_id). The inner join drops roles whose user has
				// no account row.
				db
						.execSQL("INSERT INTO user_role SELECT ua.username, role_internal_name, role_id FROM user_role_backup ur INNER JOIN useraccount ua ON ur.user_id = ua._id");
				db.execSQL("DROP TABLE user_role_backup");
			}
			if (oldVersion < 116) {
				db.execSQL("ALTER TABLE featurelayerdefinition ADD COLUMN defaultsubtypecode TEXT NULL DEFAULT NULL");
				db.execSQL("ALTER TABLE featurelayerdefinition ADD COLUMN subtypefield TEXT NULL DEFAULT NULL");
				db.execSQL("ALTER TABLE featurelayerdefinition ADD COLUMN subtypes TEXT NULL DEFAULT NULL");
			}
			if (oldVersion < 117) {
				// Existing links get user_id 0; the 137 block later makes user_id part of this
				// table's key.
				db.execSQL("ALTER TABLE application_workordertype ADD COLUMN user_id INTEGER NULL DEFAULT 0");
				db.execSQL("ALTER TABLE useraccount ADD COLUMN is_rtu_manager INTEGER NULL DEFAULT 0");

				// table to define which user can see which work order types.
				db.execSQL("CREATE TABLE user_workordertype (user_id INTEGER NOT NULL, workordertype_id INTEGER NOT NULL, PRIMARY KEY (user_id, workordertype_id) ON CONFLICT REPLACE )");

				// data will be updated now by the server
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 118) {
				db.execSQL("ALTER TABLE workordertype ADD COLUMN internal_name TEXT NULL DEFAULT NULL");
				// data will be updated now by the server
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 119) {
				// Subscriptions are keyed by (id, userId); the 135 block later removes userId.
				db.execSQL("CREATE TABLE unity_subscriptions (id TEXT NOT NULL," +
						"userId INTEGER NULL," +
						"version INTEGER NULL," +
						"active INTEGER NULL," +
						"description TEXT NULL," +
						"internalName TEXT NULL," +
						"orgLevel INTEGER NULL," +
						"PRIMARY KEY (id, userId) ON CONFLICT REPLACE )");

				// data will be updated now by the server
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG + "'");
				}
			}
			if (oldVersion < 120) {
				// domain item plural alias
				db.execSQL("ALTER TABLE domainitemclassification ADD COLUMN pluralAlias TEXT DEFAULT NULL");
			}
			if (oldVersion < 121) {
				if (!tempDb) {
					// add portal url functionality
					db.execSQL("ALTER TABLE organisation ADD COLUMN portalurl TEXT NULL");
				}
			}
			if (oldVersion < 122) {
				if (!tempDb) {
					db.execSQL("ALTER TABLE organisation ADD COLUMN agologinurl TEXT NULL");
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG
							+ "'");
				}
			}
			if (oldVersion < 123) {
				db.execSQL("ALTER TABLE application ADD COLUMN webMapConfig TEXT NULL");
			}
			if (oldVersion < 124) {
				db.execSQL("ALTER TABLE MapLayer ADD COLUMN webmaplayerid TEXT NULL");
			}
			if (oldVersion < 125) {
				// The pair key with REPLACE keeps each (action, work order type) pair once.
				db.execSQL("CREATE TABLE workordertype_defaultaction (" +
						"action_id INTEGER NOT NULL, " +
						"workordertype_id INTEGER NOT NULL, " +
						"PRIMARY KEY (action_id, workordertype_id) ON CONFLICT REPLACE" +
						" )");
				// update the config to get the latest derived values
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG+"'");
				}
			}
			if (oldVersion < 126) {
				db.execSQL("ALTER TABLE onlinebasemapdefinition ADD COLUMN spatialreference_wkt TEXT NULL");
			}
			if (oldVersion < 127) {
				db.execSQL("ALTER TABLE application ADD COLUMN webMapDefaultExtent TEXT NULL");
			}
			if (oldVersion < 128) {
				// Unlike the organisation ALTERs, this table is created in both files.
				db.execSQL("CREATE TABLE organisation_ssoconfig (" +
						"organisation_desc INTEGER NOT NULL, " +
						"client_id TEXT, " +
						"provider_name TEXT, " +
						"provider_type TEXT, " +
						"base_url TEXT, " +
						"active INTEGER, " +
						"idp_id INTEGER, " +
						"PRIMARY KEY (organisation_desc, idp_id) ON CONFLICT REPLACE)");
			}
			if (oldVersion < 129) {
				db.execSQL("ALTER TABLE application ADD COLUMN webMapEnabled INTEGER NOT NULL default 0");
			}
			if (oldVersion < 130) {
				// move the web map config out of the application table into its own table
				db.execSQL("ALTER TABLE application rename to application_backup");

				// The rebuilt module table keeps nine columns. The web map columns added by the
				// 123, 127 and 129 blocks are not among them.
				db.execSQL("CREATE TABLE application (\n" +
						"    id            INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n" +
						"    version       INTEGER,\n" +
						"    active        INTEGER NOT NULL,\n" +
						"    description   TEXT,\n" +
						"    enabled       INTEGER NOT NULL,\n" +
						"    defaultScreen TEXT,\n" +
						"    configVersion INTEGER NOT NULL,\n" +
						"    visible       INTEGER NOT NULL,\n" +
						"    filter        TEXT\n" +
						")");

				db.execSQL("INSERT INTO application (id, description, enabled, defaultScreen, active, configVersion, version, visible, filter) "
						+
						" SELECT id, description, enabled, defaultScreen, active, configVersion, version, visible, filter " +
						"FROM application_backup");
				db.execSQL("DROP TABLE application_backup");

				// table to add the new base map config fields to rather than the app
				db.execSQL("CREATE TABLE application_webmapconfig (" +
						"applicationId INTEGER NOT NULL, " +
						"webMapId TEXT, " +
						"webMapDefaultExtent TEXT, " +
						"webMapEnabled INTEGER, " +
						"lastModified INTEGER," +
						"PRIMARY KEY (applicationId) ON CONFLICT REPLACE)");
			}
			if (oldVersion < 131) {
				db.execSQL("ALTER TABLE formdefinition ADD COLUMN bulk_data INTEGER DEFAULT 0");
			}
			if(oldVersion < 132)
			{
				db.execSQL("ALTER TABLE useraccount ADD COLUMN have_logged_in INTEGER DEFAULT 0");
			}
			if(oldVersion < 133)
			{
				db.execSQL("ALTER TABLE formdefinition ADD COLUMN tilt_tolerance TEXT DEFAULT NULL");
			}
			if (oldVersion < 134) {
				if (!tempDb) {
					db.execSQL("ALTER TABLE organisation ADD COLUMN last_refresh INTEGER DEFAULT NULL");
				}
			}
			if(oldVersion < 135)
			{
				db.execSQL("ALTER TABLE unity_subscriptions rename to unity_subscriptions_backup");

				// With id alone as the key and REPLACE on the copy, subscriptions that shared an
				// id under different users collapse to one row, the last one the SELECT returns.
				db.execSQL("CREATE TABLE unity_subscriptions (id TEXT NOT NULL,"+
						"version INTEGER NULL," +
						"active INTEGER NULL," +
						"description TEXT NULL," +
						"internalName TEXT NULL," +
						"orgLevel INTEGER NULL," +
						"PRIMARY KEY (id) ON CONFLICT REPLACE )");
				db.execSQL("INSERT INTO unity_subscriptions (id, version, active, description, internalName, orgLevel) " +
						" SELECT id, version, active, description, internalName, orgLevel " +
						"FROM unity_subscriptions_backup");

				db.execSQL("DROP TABLE unity_subscriptions_backup");
			}
			if(oldVersion < 136)
			{
				db.execSQL("ALTER TABLE formdefinition ADD COLUMN accuracy_tolerance TEXT DEFAULT NULL");
			}
			if(oldVersion < 137)
			{
				db.execSQL("ALTER TABLE application_workordertype rename to application_workordertype_backup");
				// user_id joins the key, and workordertype_id, parent and user_id no longer carry
				// NOT NULL.
				db.execSQL("CREATE TABLE application_workordertype (application_id INTEGER NOT NULL,workordertype_id INTEGER,parent INTEGER,user_id INTEGER,PRIMARY KEY (application_id, workordertype_id, parent, user_id) ON CONFLICT REPLACE)");
				db.execSQL("INSERT INTO application_workordertype (application_id, workordertype_id, parent, user_id)" +
						" SELECT application_id, workordertype_id, parent, user_id " +
						"FROM application_workordertype_backup");

				db.execSQL("DROP TABLE application_workordertype_backup");
			}
			if(oldVersion < 138)
			{
				db.execSQL("ALTER TABLE mapservice ADD COLUMN is_secured INTEGER DEFAULT NULL");
				db.execSQL("ALTER TABLE mapservice ADD COLUMN is_idp_enabled INTEGER DEFAULT NULL");
			}
			if(oldVersion < 139)
			{
				db.execSQL("ALTER TABLE formdefinition ADD COLUMN disable_digitization INTEGER DEFAULT 0");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG
							+ "'");
				}
			}
			if(oldVersion < 140)
			{
				db.execSQL("ALTER TABLE action ADD COLUMN sortorder INTEGER NOT NULL DEFAULT 0");
			}
			if(oldVersion < 141) {
				db.execSQL("ALTER TABLE attributedefinition ADD COLUMN serverControlled INTEGER NOT NULL DEFAULT 0");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG+"'");
				}
			}
			if(oldVersion < 142) {
				db.execSQL("ALTER TABLE application ADD COLUMN shortCode TEXT NULL");
				db.execSQL("ALTER TABLE application ADD COLUMN subTenant INTEGER NULL");
				db.execSQL("ALTER TABLE application ADD COLUMN rmEnabled INTEGER NOT NULL DEFAULT 0");

				if (!tempDb) {
					// The sync table is named directly here rather than through
					// UnityConfigSync.TABLE.getTableName().
					db.execSQL("ALTER TABLE config_sync ADD COLUMN subTenant INTEGER NULL");
					db.execSQL("UPDATE config_sync SET upgraderequired = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG
							+ "'");
				}
			}
			if(oldVersion < 143) {
				db.execSQL("ALTER TABLE globalparameter ADD COLUMN application INTEGER NULL");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.FORCE_CONFIG
							+ "'");
				}
			}
			if(oldVersion < 144) {
				if (!tempDb) {
					// The CW tables exist only in the live file, as in onCreate's live-only block.
					db.execSQL("CREATE TABLE CWModule (" +
							"cwModule TEXT," +
							"cwModuleName TEXT," +
							"PRIMARY KEY (cwModule, cwModuleName) ON CONFLICT REPLACE)");

					db.execSQL("CREATE TABLE CWEntity (" +
							"code TEXT," +
							"description TEXT," +
							"entityTableType INTEGER," +
							"module TEXT," +
							"PRIMARY KEY (code, module) ON CONFLICT REPLACE)");


					db.execSQL("CREATE TABLE CWInspectionTemplateEntityType (" +
							"entityType TEXT," +
							"inspTemplateId INTEGER," +
							"PRIMARY KEY (entityType, inspTemplateId) ON CONFLICT REPLACE)");


					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG
							+ "'");
				}
			}
			if(oldVersion < 145) {
				db.execSQL("ALTER TABLE maplayerselection rename to maplayerselection_backup");
				// From this step a duplicate id replaces the existing row, because id is now the
				// primary key with ON CONFLICT REPLACE. recordertype is declared INTEGER here and
				// stays nullable, because step 69 left it NULL in the rows it copied.
				db.execSQL("CREATE TABLE maplayerselection (\n" +
						"    id               INTEGER NOT NULL \n" +
						"                             PRIMARY KEY ON CONFLICT REPLACE,\n" +
						"    active           INTEGER NOT NULL,\n" +
						"    version          INTEGER NOT NULL,\n" +
						"    description      TEXT,\n" +
						"    application_id   INTEGER NOT NULL,\n" +
						"    maplayer_id      INTEGER NOT NULL,\n" +
						"    selected         INTEGER NOT NULL,\n" +
						"    searchable       INTEGER NOT NULL,\n" +
						"    searchselected   INTEGER NOT NULL,\n" +
						"    recordertype         INTEGER,\n" +
						"    downloadinterval INTEGER NOT NULL,\n" +
						"    childasset       INTEGER NOT NULL,\n" +
						"\t layerdefinitionjson TEXT,\n" +
						"    opacity FLOAT NULL,\n" +
						"    extentjson TEXT NULL,\n"+
						"     popupinfojson TEXT NULL);\n");

				// Both lists name all sixteen columns, so the copy does not depend on the order of
				// the backup's columns.
				db.execSQL("INSERT INTO maplayerselection " +
						"(id, active, version, description, application_id, maplayer_id, selected, searchable,"+
						"searchselected, recordertype, downloadinterval, childasset, layerdefinitionjson, opacity, extentjson, " +
						"popupinfojson) " +
						"SELECT " +
						"id, active, version, description, application_id, maplayer_id, selected, searchable, searchselected, " +
						"recordertype, downloadinterval, childasset, layerdefinitionjson, opacity, extentjson, popupinfojson " +
						"FROM maplayerselection_backup");
				db.execSQL("DROP TABLE maplayerselection_backup");
			}
			if (oldVersion < 146) {
				db.execSQL("ALTER TABLE formdefinition ADD COLUMN display_attribute TEXT DEFAULT NULL");
			}
			if (oldVersion < 147) {
				// cityworks custom field table
				if(!tempDb) {
					// The tab characters inside these column lists are only whitespace to SQLite.
					db.execSQL(
							"CREATE TABLE CWCustomField (" +
									"categoryId \t\tINTEGER," +
									"codeType \t\t\tTEXT," +
									"custFieldId \t\tINTEGER," +
									"custFieldName \t\tTEXT," +
									"custFieldType \t\tINTEGER," +
									"defaultValue \t\tTEXT," +
									"forceSortByCode\tINTEGER," +
									"isRequired \t\tINTEGER," +
									"isVisible\t\t \tINTEGER," +
									"linkFieldName\t \tTEXT," +
									"maxValue \t\t\tFLOAT," +
									"minValue\t\t \tFLOAT," +
									"sequenceId \t\tINTEGER," +
									"useCodeDesc \t\tTEXT," +
									"useCodeForDisplay \tINTEGER,"
									+
									"PRIMARY KEY (categoryId, custFieldId) ON CONFLICT REPLACE" +
									")");
				}
			}
			if (oldVersion < 148) {
				if(!tempDb) {
					// description is part of the key, so one template id with two descriptions
					// gives two rows.
					db.execSQL(
							"CREATE TABLE CW_WOTemplateBase (" +
									"applyToEntity \t\t\tTEXT," +
									"description \t\t\tTEXT," +
									"woTemplateId \t\t\tINTEGER," +
									"woCustomFieldCatId\t\tINTEGER," +
									"woComments \t\t\tTEXT," +
									"instructions \t\t\tTEXT," +
									"priority\t\t\t\tTEXT," +
									"submitToEmployeeSid \tINTEGER," +
									"supervisorEmployeeSid\tINTEGER,"
									+
									"PRIMARY KEY (applyToEntity, description, woTemplateId) ON CONFLICT REPLACE" +
									")");
				}
			}
			if (oldVersion < 149) {
				if(!tempDb) {
					// add in the new fields
					db.execSQL("ALTER TABLE CWInspectionTemplateEntityType"
							+ " ADD COLUMN templateQAModel"
							+ " INTEGER DEFAULT NULL");

					// The NOT NULL column needs a non-NULL default for ADD COLUMN to succeed, and
					// existing entities receive that default.
					db.execSQL("ALTER TABLE CWEntity"
					+ " ADD COLUMN entityUidField"
					+ " TEXT NOT NULL DEFAULT '' ");
					db.execSQL("ALTER TABLE CWEntity"
							+ " ADD COLUMN mapLayerName"
							+ " TEXT NULL");
				}
			}
			if (oldVersion < 150) {
				if(!tempDb) {
					db.execSQL("ALTER TABLE CW_WOTemplateBase"
							+ " ADD COLUMN workOrderTypeId"
							+ " INTEGER DEFAULT NULL");

					// CITYWORKS_FORCE replaces whatever marker value earlier blocks left; the 153
					// block sets the same value.
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.CITYWORKS_FORCE
							+ "'");
				}
			}
			if(oldVersion < 151) {

					// This block runs in both files; existing forms get version 0.
					db.execSQL("ALTER TABLE formdefinition"
							+ " ADD COLUMN version"
							+ " INTEGER DEFAULT 0");
			}

			if (oldVersion < 152) {
				if(!tempDb) {
					// inspTemplateId is the only key column, so a re-sent template replaces the
					// stored one.
					db.execSQL(
							"CREATE TABLE CWInspectionTemplate (" +
									"description \t\t\tTEXT," +
									"inspTemplateName \t\tTEXT," +
									"inspTemplateId \t\tINTEGER NOT NULL," +
									"workOrderTypeId\t\tINTEGER NOT NULL," +
									"qaModel \t\t\t\tINTEGER NOT NULL," +
									"priority\t\t\t\tTEXT," +
									"submitToName \t\t\tTEXT," +
									"submitToEmployeeSid\tINTEGER," +
									"isActive\t\t\t\tINTEGER,"
									+
									"PRIMARY KEY (inspTemplateId) ON CONFLICT REPLACE" +
									")");
				}
			}
			if (oldVersion < 153) {
				if(!tempDb) {
					// problemSid is the only key column, and several columns are NOT NULL without
					// defaults, so every insert must supply them.
					db.execSQL(
							"CREATE TABLE CWServiceRequestTemplate (" +
									"isBranchingModel\t\tINTEGER NOT NULL," +
									"comments \t\t\t\tTEXT," +
									"defaultProjectSid \t\tINTEGER NOT NULL," +
									"description\t \t\tTEXT," +
									"dispatchTo\t\t \t\tINTEGER," +
									"domainId\t\t \t\tINTEGER," +
									"priority\t\t \t\tTEXT," +
									"problemCode\t \t\tTEXT," +
									"problemSid\t\t \t\tINTEGER NOT NULL," +
									"reqCustFieldCatId \t\tINTEGER NOT NULL," +
									"submitTo\t\t \t\tINTEGER NOT NULL," +
									"workOrderTypeId \t\tINTEGER NOT NULL,"
									+
									"PRIMARY KEY (problemSid) ON CONFLICT REPLACE" +
									")");
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.CITYWORKS_FORCE
							+ "'");
				}
			}
			if(oldVersion < 154)
			{

				// The feature layer table is rebuilt so that its key becomes (featurelayerurl,
				// webmaplayerid).
				db.execSQL("ALTER TABLE featurelayerdefinition RENAME TO featurelayerdefinition_backup");
				db.execSQL("CREATE TABLE featurelayerdefinition (featurelayerurl               TEXT," +
						"\nname           TEXT ," +
						"\ngeometrytype          TEXT," +
						"\nrenderer      TEXT," +
						"\ndisplayfieldname   TEXT ," +
						"\nminscale      FLOAT NOT NULL," +
						"\nmaxscale         FLOAT NOT NULL," +
						"\nallowattachments     INTEGER ," +
						"\ndefaultsubtypecode   TEXT ," +
						"\nsubtypefield         TEXT ," +
						"\nsubtypes TEXT ," +
						"\nwebmaplayerid       TEXT ," +
						"\nPRIMARY KEY (featurelayerurl, webmaplayerid) ON CONFLICT REPLACE)");
				// webmaplayerid is not in the copy list, so every copied layer has NULL there.
				db.execSQL("INSERT INTO featurelayerdefinition (featurelayerurl, name, geometrytype, renderer, displayfieldname, minscale, maxscale, allowattachments, defaultsubtypecode, subtypefield, subtypes) " +
						" SELECT featurelayerurl, name, geometrytype, renderer, displayfieldname, minscale, maxscale, allowattachments, defaultsubtypecode, subtypefield, subtypes FROM featurelayerdefinition_backup");
				db.execSQL("DROP TABLE featurelayerdefinition_backup");

				db.execSQL("ALTER TABLE fielddefinition RENAME TO fielddefinition_backup");
				// Keyed by (featurelayerurl, name) with REPLACE, so duplicate field rows in the
				// backup collapse to the last one copied.
				db.execSQL("CREATE TABLE fielddefinition (featurelayerurl \t\tTEXT NOT NULL," +
						"name            \t\tTEXT NOT NULL," +
						"alias            \t\tTEXT," +
						"fieldtype            \tTEXT NOT NULL," +
						"length            \t\tINTEGER," +
						"nullable            \tINTEGER NOT NULL," +
						"editable            \tINTEGER NOT NULL," +
						"sortorder            \tINTEGER," +
						"PRIMARY KEY (featurelayerurl, name) ON CONFLICT REPLACE)");
				db.execSQL("INSERT INTO fielddefinition (featurelayerurl, name, alias, fieldtype, length, nullable, editable, sortorder) " +
						" SELECT featurelayerurl, name, alias, fieldtype, length, nullable, editable, sortorder FROM fielddefinition_backup");
				db.execSQL("DROP TABLE fielddefinition_backup");
				if (!tempDb) {
					db.execSQL("UPDATE "
							+ UnityConfigSync.TABLE.getTableName()
							+ " SET "
							+ "upgraderequired"
							+ " = '"
							+ UnityConfigSync.UpgradeRequired.RECOMMENDED_CONFIG
							+ "'");
				}
			}
			if (oldVersion < 155) {
				// Created in both files, matching onCreate.
				db.execSQL("CREATE TABLE assettype (id\t\tINTEGER NOT NULL," +
						"name \t\t\t\tTEXT," +
						"layerUrl \t\t\t\tTEXT," +
						"uidField \t\t\t\tTEXT," +
						"PRIMARY KEY (id) ON CONFLICT REPLACE)");
			}
			if(oldVersion < 156)
			{
				// recreate with a unique constraint across the relationship columns
				db.execSQL("ALTER TABLE relationship RENAME TO relationship_backup;");
				// The unique constraint covers all four relationship values with REPLACE. SQLite
				// treats NULLs as distinct in UNIQUE, so rows with a NULL childvalue never count
				// as duplicates.
				db.execSQL("CREATE TABLE relationship (\n" +
						"    _id                           INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n" +
						"    parent_attributedefinition_id INTEGER NOT NULL,\n" +
						"    parentvalue                   TEXT    NOT NULL,\n" +
						"    child_attributedefinition_id  INTEGER NOT NULL,\n" +
						"    childvalue                    TEXT,\n" +
						"    defaultvalue                  INTEGER,\n" +
						"    UNIQUE(parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue) ON CONFLICT REPLACE\n"
						+
						");");
				// SELECT * relies on the backup having these six columns in this order; copied
				// rows that repeat the four unique values replace one another.
				db.execSQL("INSERT INTO relationship " +
						"SELECT * FROM relationship_backup");
				db.execSQL("DROP TABLE relationship_backup");

				// recreate with a unique constraint across all columns
				db.execSQL("ALTER TABLE workordertype_action RENAME TO workordertype_action_backup;");
				// Each (type, from status, action) triple is kept once; a repeated triple replaces
				// the earlier row.
				db.execSQL("CREATE TABLE workordertype_action (\n" +
						"    workordertype_id INTEGER NOT NULL,\n" +
						"    fromstatus_id    INTEGER NOT NULL,\n" +
						"    action_id        INTEGER NOT NULL,\n" +
						"    UNIQUE(workordertype_id, fromstatus_id, action_id) ON CONFLICT REPLACE \n" +
						");");
				db.execSQL("INSERT INTO workordertype_action " +
						"SELECT * FROM workordertype_action_backup");
				db.execSQL("DROP TABLE workordertype_action_backup");
				db.execSQL("ALTER TABLE useraccount_application RENAME TO useraccount_application_backup;");
				// Each account and module pair is kept once after the copy below.
				db.execSQL("CREATE TABLE useraccount_application (\n" +
						"    useraccount_id INTEGER NOT NULL,\n" +
						"    application_id INTEGER NOT NULL,\n" +
						"  UNIQUE(useraccount_id, application_id) ON CONFLICT REPLACE );");
				db.execSQL("INSERT INTO useraccount_application " +
						"SELECT * FROM useraccount_application_backup");
				db.execSQL("DROP TABLE useraccount_application_backup");
			}
		} else {
			// Reached for any pair outside the chain, for example 150 to 157, 156 to 156 or 100 to
			// 155.
			String msg = "Unexpected database upgrade from version " + oldVersion + " to "
					+ newVersion;
			LogUtils.e(msg);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Throws for every call, so no downgrade path exists for either file.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String msg = "Downgrade " + (tempDb ? "Temp" : "LIVE") + " config database from version "
				+ oldVersion + " to " + newVersion + " is not supported";
		LogUtils.e(msg);
		throw new RuntimeException(msg);
	}

	/**
	 * Runs the callable between beginTransaction and endTransaction on the writable database and
	 * returns its result.
	 */
	@Override
	public <R> R callInTransaction(Callable<R> callable) throws Exception {
		R result;
		SQLiteDatabase database = getWritableDatabase();
		try {
			database.beginTransaction();
			// setTransactionSuccessful runs only when the callable returns, so an exception leaves
			// the transaction unmarked and its changes are not kept.
			result = callable.call();
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			// Logs and rethrows the same exception, so the caller sees the original failure.
			LogUtils.e("Error executing commands in transaction: " + ex.getMessage(), ex);
			throw ex;
		} finally {
			// The nested finally makes release run even when endTransaction itself throws.
			try {
				database.endTransaction();
			} finally {
				release(database);
			}
		}

		return result;
	}
}
