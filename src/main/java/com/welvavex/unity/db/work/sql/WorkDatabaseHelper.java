/*
 * Opens, creates and migrates the per-user SQLite work database that holds work orders, forms,
 * attachments, addresses, telemetry (Telog) metadata and Cityworks query caches. A brand-new
 * database gets the current schema at once from onCreate, through each table definition's
 * createTable. An existing database is carried to version 69 by onUpgrade, which runs cumulative
 * steps guarded by oldDBVer < N in ascending order, so each step can rely on the tables and
 * columns that earlier steps left behind. Several steps rebuild a table with rename, create, copy
 * and drop, because SQLite cannot add constraints to an existing table. Downgrades, and upgrades
 * from below version 40, throw instead of migrating.
 */
package com.welvavex.unity.db.work.sql;

import com.welvavex.common.Platform;
import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.cityworks.sql.work.CWInspectionQueryResults;
import com.welvavex.unity.cityworks.sql.work.CWQueryResults;
import com.welvavex.unity.cityworks.sql.work.CWSavedQueries;
import com.welvavex.unity.cityworks.sql.work.CWServiceRequestQueryResults;
import com.welvavex.unity.cityworks.sql.work.CWWorkOrderQueryResults;
import com.welvavex.unity.cityworks.sql.work.CityworksInspectionAnswers;
import com.welvavex.unity.cityworks.sql.work.CityworksTemplateQuestion;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.db.work.AttachmentFile;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItemRelationship;
import com.welvavex.unity.json.work.telog.TelogSiteType;
import com.welvavex.unity.model.audit.Audit;
import com.welvavex.unity.ws.telog.MeasurementType;
import com.welvavex.unity.ws.telog.MeasurementUnit;
import com.welvavex.unity.ws.telog.SiteMeasurement;
import com.welvavex.unity.ws.telog.TelogChannelConfig;
import com.welvavex.unity.ws.telog.TelogSensorChannel;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class WorkDatabaseHelper extends CommonDatabaseHelper
{
    /**
     * File name handed to the base helper; the same name is reused for every user because user
     * separation is left to CommonDatabaseHelper via isUserSpecific.
     */
    public static final String WORK_DATABASE_NAME = "work.db";

    public static final String ERROR_CODE_D_03024 = "ERROR_CODE_D_03024";

    /**
     * Schema version handed to the base helper. onUpgrade also checks for the literal 69, so
     * raising this value without raising that literal and adding a matching step makes every
     * upgrade throw.
     */
    private static final int DATABASE_VERSION = 69;

    /**
     * Passes the fixed name and version to CommonDatabaseHelper, which decides when onCreate,
     * onUpgrade or onDowngrade run.
     */
    public WorkDatabaseHelper()
    {
        super(WORK_DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * Returns true unconditionally; what a user-specific helper changes is decided by
     * CommonDatabaseHelper.
     */
    @Override
    public boolean isUserSpecific()
    {
        return true;
    }

    /**
     * Builds the full current schema for a database that has no tables yet; onUpgrade is not
     * involved on this path. A fresh database therefore gets its layout only from these
     * createTable calls, while an existing one gets it only from the upgrade steps, so a table
     * change has to appear in both places for the two paths to end with the same schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        AddressTable.createTable(db);
        AttachmentFile.TABLE.createTable(db);
        AttachmentData.TABLE.createTable(db);
        FormTable.createTable(db);
        FormAttributeTable.createTable(db);
        TemplateFormAttributeTable.createTable(db);
        WorkOrderTable.createTable(db);
        WorkSyncTable.createTable(db);
        Audit.TABLE.createTable(db);
        DomainItemRelationship.TABLE.createTable(db);
        SiteMeasurement.TABLE.createTable(db);
        MeasurementUnit.TABLE.createTable(db);
        MeasurementType.TABLE.createTable(db);
        TelogChannelConfig.TABLE.createTable(db);
        TelogSensorChannel.TABLE.createTable(db);
        TelogSiteType.TABLE.createTable(db);
        // These Cityworks table definitions are reached through a Companion or getTABLE accessor
        // instead of a static TABLE field, but each call still creates one table.
        CityworksTemplateQuestion.Companion.getTABLE().createTable(db);
        CityworksInspectionAnswers.Companion.getTABLE().createTable(db);
        CWSavedQueries.getTABLE().createTable(db);
        CWQueryResults.getTABLE().createTable(db);
        CWInspectionQueryResults.getTABLE().createTable(db);
        CWWorkOrderQueryResults.getTABLE().createTable(db);
        CWServiceRequestQueryResults.getTABLE().createTable(db);
    }  

    /**
     * Steps run in ascending order and are not else-if branches, so an upgrade from 55 runs the
     * steps for 56 through 69, one after another, on the same connection. Any exception thrown
     * here stops the upgrade, as the existing comments note.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldDBVer, int newDBVer)
    {
        LogUtils.i("Upgrading work database from version " + oldDBVer + " to " + newDBVer);
        // Guards against unexpected version pairs: 68 to 69 passes, while 69 to 70, or 69 to 69,
        // throws before any SQL runs.
        if ((newDBVer != 69) || (oldDBVer >= newDBVer))
        {
            String message = "Unexpected database upgrade from version " + oldDBVer + " to " + newDBVer;
            LogUtils.e(message);
            // Throwing a runtime exception here will stop the system from upgrading the database
            throw new RuntimeException(message);
        }
        // Versions below 40 have no migration path here. For example, 39 throws, while 40 falls
        // through to every step from 41 onward.
        if (oldDBVer < 40)
        {
            String message = "Can't upgrade database from legacy version " + oldDBVer;
            LogUtils.e(message);
            // Throwing a runtime exception here will stop the system from upgrading the database
            throw new RuntimeException(message);
        }
        if (oldDBVer < 41)
        {
            Audit.TABLE.createTable(db);
        }
        if (oldDBVer < 42)
        {
            // Runs the step in its own transaction. If execSQL throws, setTransactionSuccessful is
            // skipped and endTransaction in the finally block rolls the change back.
            db.beginTransaction();
            try
            {
                // SQLite only accepts a NOT NULL column in ADD COLUMN when it has a non-null
                // default; existing rows read modified as 0.
                db.execSQL("ALTER TABLE attachment ADD COLUMN modified INTEGER NOT NULL DEFAULT '0'");

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        if (oldDBVer < 43)
        {

            db.beginTransaction();
            try
            {
                // Existing rows take the default, so every work order already stored reads is_new
                // = 1 after this step.
                db.execSQL("ALTER TABLE workorder ADD COLUMN is_new INTEGER DEFAULT '1'");
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        if (oldDBVer < 44)
        {
            db.execSQL("ALTER TABLE workorder ADD COLUMN values_json TEXT");
        }
        if (oldDBVer < 45)
        {
            db.execSQL("ALTER TABLE attachment ADD COLUMN globalid TEXT");
            // Existing rows start with downloaded and uploaded at 2; the updates below then
            // overwrite uploaded according to server_id and modified.
            db.execSQL("ALTER TABLE attachment ADD COLUMN downloaded INTEGER DEFAULT '2'");
            db.execSQL("ALTER TABLE attachment ADD COLUMN uploaded INTEGER DEFAULT '2'");
            db.execSQL("ALTER TABLE attachment ADD COLUMN description TEXT");
            db.execSQL("ALTER TABLE attachment ADD COLUMN type TEXT");

            // Fills description from name and marks every existing row as a photo before the table
            // is split at version 46.
            db.execSQL("UPDATE attachment SET description = name, type = 'photo'");

            // attachments that have server_id and are modified -> uploaded
            db.execSQL("UPDATE attachment SET uploaded = '1' WHERE server_id IS NOT NULL AND modified = '1'");

            // attachments that don't have server_id -> not uploaded
            db.execSQL("UPDATE attachment SET uploaded = '0' WHERE server_id IS NULL");

            // Fill in missing content types from the PNG or JPG file name extension
            db.execSQL("UPDATE attachment SET contentType = 'image/png' WHERE contentType IS NULL AND upper(name) like '%PNG'");
            db.execSQL("UPDATE attachment SET contentType = 'image/jpeg' WHERE contentType IS NULL AND upper(name) like '%JPG'");
        }
        if (oldDBVer < 46)
        {
            // New table for per-file data keyed by globalId. ON CONFLICT REPLACE means a second
            // insert with the same globalId replaces the first row instead of failing.
            db.execSQL("CREATE TABLE attachmentFile (\n" +
                    "    contentType         TEXT,\n" +
                    "    downloaded          INTEGER,\n" +
                    "    filename            TEXT,\n" +
                    "    name            TEXT,\n" +
                    "    globalId            TEXT    PRIMARY KEY ON CONFLICT REPLACE,\n" +
                    "    size                INTEGER,\n" +
                    "    type                TEXT,\n" +
                    "    unityNotifiedStatus INTEGER,\n" +
                    "    uploaded            INTEGER\n" +
                    ")");
            
            // Staging copy that splits each old attachment row into file fields and per-form
            // fields and renames server_id and form_id. unityNotifiedStatus becomes 0 when there
            // is no server_id or modified is 1, and 2 otherwise; active is 0 when name is NULL. A
            // missing globalid is filled with a random identifier in the 8-4-4-4-12 hex layout,
            // built per row from 16 random bytes (u), with a fixed '4' opening the third group and
            // one of 8, 9, a or b (v) opening the fourth.
            db.execSQL("CREATE TABLE attachmentBackup AS\n" +
                    " SELECT id, server_id AS serverId, contentType, type, description, downloaded, filename, form_id AS formId, modified, name, size, status, type, uploaded, unityNotifiedStatus,\n" +
                    "   CASE WHEN name IS NULL THEN 0 ELSE 1 END active, " +
                    "   CASE WHEN globalid IS NOT NULL THEN globalId \n" +
                    "        ELSE substr(u,1,8)||'-'||substr(u,9,4)||'-4'||substr(u,13,3)|| '-'||v||substr(u,17,3)||'-'||substr(u,21,12)\n" +
                    "   END globalId\n" +
                    " FROM (\n" +
                    "  SELECT *,\n" +
                    "      CASE WHEN server_id IS NULL or modified = '1' THEN 0 ELSE 2 END unityNotifiedStatus,\n" +
                    "      lower(hex(randomblob(16))) u,\n" +
                    "      substr('89ab',abs(random()) % 4 + 1, 1) as v\n" +
                    "  FROM attachment\n" +
                    " )");

            // Copies the file-level columns into attachmentFile. Rows that already shared a
            // globalid collapse into one file row through the REPLACE conflict rule.
            db.execSQL(" INSERT INTO attachmentFile (globalId, filename, name, size, contentType, type, downloaded, uploaded, unityNotifiedStatus)\n" +
                    " SELECT globalId, filename, name, size, contentType, type, downloaded, uploaded, unityNotifiedStatus\n" +
                    " FROM attachmentBackup");
            // The old table can be dropped here because attachmentBackup still holds every row
            // needed to refill the new attachment table below.
            db.execSQL("DROP TABLE attachment");

            // Rebuilt attachment keeps only per-form data and points at its file through
            // fileGlobalId. The UNIQUE constraint has no conflict clause, so two rows with the
            // same formId, id and status make the copying INSERT fail and abort the upgrade.
            db.execSQL(
                    "CREATE TABLE attachment (\n" +
                            "    description         TEXT,\n" +
                            "    fileGlobalId        TEXT    NOT NULL,\n" +
                            "    formid              INTEGER NOT NULL,\n" +
                            "    id                  INTEGER NOT NULL,\n" +
                            "    name                TEXT,\n" +
                            "    serverid            INTEGER,\n" +
                            "    status              TEXT    NOT NULL,\n" +
                            "    unitynotifiedstatus INTEGER NOT NULL,\n" +
                            "    active INTEGER NOT NULL,\n" +
                            "    CONSTRAINT uAttachmentFormIdIdStatus UNIQUE (\n" +
                            "        formId,\n" +
                            "        id,\n" +
                            "        status\n" +
                            "    )\n" +
                            ")"
            );

            db.execSQL("INSERT INTO attachment (id, fileGlobalId, formId, serverId, name, status, description, unityNotifiedStatus, active)\n" +
                    " SELECT id, globalId, formId, serverId, name, status, description, unityNotifiedStatus, active FROM attachmentBackup");
            // The backup is dropped only after both attachmentFile and attachment have been filled
            // from it.
            db.execSQL("DROP TABLE attachmentBackup");
        }
        if (oldDBVer < 47)
        {
            // Remove external storage path from filenames
            String externalStoragePath = Platform.getInstance().getExternalDocumentRoot().getAbsolutePath();
            db.execSQL("UPDATE attachmentFile SET filename = replace(filename, ?, '') WHERE filename LIKE ?",
                       new Object[]{externalStoragePath, externalStoragePath + "%"});
        }
        if (oldDBVer < 48)
        {
            db.execSQL("ALTER TABLE asset ADD COLUMN values_json TEXT NULL");
        }

        if (oldDBVer < 49)
        {
            /*
            Add domainItemRelationship table:
            parentDomainItem: WorkOrder id
            parentAttributeDefinition: AttributeDefinition id
            childDomainItem:  Asset id
             */
            db.execSQL("CREATE TABLE domainitemrelationship (\n" +
                    "    childDomainItem           INTEGER NOT NULL,\n" +
                    "    parentAttributeDefinition INTEGER,\n" +
                    "    parentDomainItem          INTEGER NOT NULL\n" +
                    ");");

            // Update workorder table  added : displayType, displayName, relatedBaseUrl, relatedId
            db.execSQL("ALTER TABLE workorder ADD COLUMN displayType TEXT NULL");
            db.execSQL("ALTER TABLE workorder ADD COLUMN displayName TEXT NULL");
            db.execSQL("ALTER TABLE workorder ADD COLUMN relatedBaseUrl TEXT NULL");
            db.execSQL("ALTER TABLE workorder ADD COLUMN relatedId TEXT NULL");

            // create a work order from asset
            db.execSQL("INSERT INTO workorder (\n" +
                    "    id\n" +
                    "  , server_id\n" +
                    "  , version\n" +
                    "  , geometry\n" +
                    "  , externalId\n" +
                    "  , relatedBaseUrl\n" +
                    "  , relatedId\n" +
                    "  , workordertype_id\n" +
                    "  , workorderstatus_id\n" +
                    "  , displayType\n" +
                    "  , displayName\n" +
                    "  , user_id\n" +
                    ")\n" +
                    "SELECT \n" +
                    "  a.id\n" +
                    "  , a.server_id\n" +
                    "  , 0\n" +
                    "  , a.geometry\n" +
                    "  , a.externalId\n" +
                    "  , a.featureLayerUrl\n" +
                    "  , a.asset_oid\n" +
                    "  , a.workordertype_id\n" +
                    "  , a.workorderstatus_id\n" +
                    "  , a.display_type\n" +
                    "  , a.display_name\n" +
                    "  , wo.user_id\n" +
                    "FROM asset a\n" +
                    "INNER JOIN workorder wo\n" +
                    "  ON a.workorder_id = wo.id");

            // Adds one parent-to-child link per asset with no attribute definition. Unlike the
            // copy above, this includes assets whose parent is missing; version 50 then removes
            // those links.
            db.execSQL("INSERT INTO domainItemRelationship (parentDomainItem, parentAttributeDefinition, childDomainItem)\n" +
                    "SELECT workorder_id, null, id\n" +
                    "FROM asset");
        }

        if (oldDBVer < 50)
        {
            // Removes links whose parent or child id is not a workorder row. This includes links
            // from the previous step whose asset had no matching parent and so was never copied.
            db.execSQL("DELETE FROM domainItemRelationship WHERE parentDomainItem NOT IN (select id from workorder)");
            db.execSQL("DELETE FROM domainItemRelationship WHERE childDomainItem NOT IN (select id from workorder)");
        }

        if (oldDBVer < 51)
        {
            // Separate indexes let relationships be looked up efficiently from either the parent
            // side or the child side.
            db.execSQL("CREATE INDEX iDomainItemRelationshipParent on domainItemRelationship(parentDomainItem)");
            db.execSQL("CREATE INDEX iDomainItemRelationshipChild on domainItemRelationship(childDomainItem)");
        }

        if (oldDBVer < 52)
        {
            // Existing work orders take 'COMPLETE', which the later UNIQUE (id, status)
            // constraints use to tell row variants apart.
            db.execSQL("ALTER TABLE workorder ADD COLUMN status TEXT NOT NULL DEFAULT 'COMPLETE'");
        }

        if (oldDBVer < 53)
        {
            // Rebuilds workorder to add UNIQUE constraints, which ALTER TABLE cannot add. SQLite
            // table names ignore case, so workOrder and workorder name the same table.
            db.execSQL("ALTER TABLE workOrder RENAME TO workOrder_backup");
            db.execSQL("CREATE TABLE workorder (\n" +
                    "    user_id               INTEGER NOT NULL,\n" +
                    "    id                    INTEGER NOT NULL,\n" +
                    "    version               INTEGER,\n" +
                    "    geometry              BLOB,\n" +
                    "    externalid            TEXT,\n" +
                    "    workordertype_id      INTEGER,\n" +
                    "    workorderstatus_id    INTEGER,\n" +
                    "    workorderpriority_id  INTEGER,\n" +
                    "    workorderreason_id    INTEGER,\n" +
                    "    organisationalunit_id INTEGER,\n" +
                    "    address_id            INTEGER,\n" +
                    "    notes                 TEXT,\n" +
                    "    creationdate          INTEGER,\n" +
                    "    createdbyuser_id      INTEGER,\n" +
                    "    lastupdated           INTEGER,\n" +
                    "    lastupdatedbyuser_id  INTEGER,\n" +
                    "    assignedtouser_id     INTEGER,\n" +
                    "    extras                TEXT,\n" +
                    "    projectedstartdate    INTEGER,\n" +
                    "    projectedenddate      INTEGER,\n" +
                    "    extensions            TEXT,\n" +
                    "    server_id             INTEGER,\n" +
                    "    is_new                INTEGER DEFAULT (1),\n" +
                    "    values_json           TEXT,\n" +
                    "    displaytype           TEXT,\n" +
                    "    displayname           TEXT,\n" +
                    "    relatedbaseurl        TEXT,\n" +
                    "    relatedid             TEXT,\n" +
                    "    status                TEXT    NOT NULL,\n" +
                    "      UNIQUE (id, status) ON CONFLICT REPLACE,\n" +
                    "      UNIQUE (server_id, status) ON CONFLICT REPLACE\n" +
                    ")");

            // SELECT * copies by position, so this relies on the backup having exactly these
            // columns in this order. Rows sharing (id, status) or (server_id, status) replace each
            // other; rows with a NULL server_id never clash on the second constraint because
            // SQLite treats NULLs as distinct there.
            db.execSQL("INSERT INTO workOrder SELECT * FROM workOrder_backup");
            db.execSQL("DROP TABLE workOrder_backup");

            // Add status value to domainItemRelationship
            db.execSQL("ALTER TABLE domainItemRelationship ADD COLUMN status TEXT NOT NULL DEFAULT 'COMPLETE'");
            db.execSQL("CREATE INDEX iDomainItemRelationshipStatus on domainItemRelationship(status)");
        }

        if (oldDBVer < 54)
        {
            // Status is added before the rebuild so that it becomes the last backup column, lining
            // up with the 13 columns of the new address table for the positional SELECT * copy.
            db.execSQL("ALTER TABLE address ADD COLUMN status TEXT NOT NULL DEFAULT 'COMPLETE'");

            db.execSQL("ALTER TABLE address RENAME TO address_backup");

            // BaseDomainItem.Status.COMPLETE.name() yields "COMPLETE", the same default the ALTER
            // above used.
            db.execSQL("CREATE TABLE address (\n" +
                    "    id        INTEGER NOT NULL,\n" +
                    "    address1  TEXT,\n" +
                    "    address2  TEXT,\n" +
                    "    address3  TEXT,\n" +
                    "    address4  TEXT,\n" +
                    "    address5  TEXT,\n" +
                    "    address6  TEXT,\n" +
                    "    city      TEXT,\n" +
                    "    county    TEXT,\n" +
                    "    state     TEXT,\n" +
                    "    postcode  TEXT,\n" +
                    "    server_id INTEGER,\n" +
                    "    status    TEXT NOT NULL DEFAULT '" + BaseDomainItem.Status.COMPLETE.name() + "',\n" +
                    "      UNIQUE (id, status) ON CONFLICT REPLACE,\n" +
                    "      UNIQUE (server_id, status) ON CONFLICT REPLACE\n" +
                    ");");

            db.execSQL("INSERT INTO address SELECT * FROM address_backup");
            db.execSQL("DROP TABLE address_backup");

        }

        if (oldDBVer < 55)
        {
            // Second rebuild of workorder. It renames relatedbaseurl and relatedid to
            // externalDomainItemUrl and externalDomainItemId and adds three relatedItem columns.
            db.execSQL("ALTER TABLE workOrder RENAME TO workOrder_backup");
            db.execSQL("CREATE TABLE workorder (\n" +
                    "    user_id               INTEGER NOT NULL,\n" +
                    "    id                    INTEGER NOT NULL,\n" +
                    "    version               INTEGER,\n" +
                    "    geometry              BLOB,\n" +
                    "    externalid            TEXT,\n" +
                    "    workordertype_id      INTEGER,\n" +
                    "    workorderstatus_id    INTEGER,\n" +
                    "    workorderpriority_id  INTEGER,\n" +
                    "    workorderreason_id    INTEGER,\n" +
                    "    organisationalunit_id INTEGER,\n" +
                    "    address_id            INTEGER,\n" +
                    "    notes                 TEXT,\n" +
                    "    creationdate          INTEGER,\n" +
                    "    createdbyuser_id      INTEGER,\n" +
                    "    lastupdated           INTEGER,\n" +
                    "    lastupdatedbyuser_id  INTEGER,\n" +
                    "    assignedtouser_id     INTEGER,\n" +
                    "    extras                TEXT,\n" +
                    "    projectedstartdate    INTEGER,\n" +
                    "    projectedenddate      INTEGER,\n" +
                    "    extensions            TEXT,\n" +
                    "    server_id             INTEGER,\n" +
                    "    is_new                INTEGER DEFAULT (1),\n" +
                    "    values_json           TEXT,\n" +
                    "    displaytype           TEXT,\n" +
                    "    displayname           TEXT,\n" +
                    "    externalDomainItemUrl TEXT,\n" +
                    "    externalDomainItemId  TEXT,\n" +
                    "    status                TEXT    NOT NULL,\n" +
                    "    relatedItemType        TEXT,\n" +
                    "    relatedItemId1        TEXT,\n" +
                    "    relatedItemId2        TEXT,\n" +
                    "      UNIQUE (id, status) ON CONFLICT REPLACE,\n" +
                    "      UNIQUE (server_id, status) ON CONFLICT REPLACE\n" +
                    ")");

            // The explicit column list maps the old related columns onto the new external ones by
            // position. The relatedItem columns start as NULL, to be filled by the updates below.
            db.execSQL("INSERT INTO workorder (user_id, id, version, geometry, externalid, workordertype_id, " +
                    "workorderstatus_id, workorderpriority_id, workorderreason_id, organisationalunit_id, address_id," +
                    "notes,creationdate,createdbyuser_id,lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, " +
                    "projectedstartdate, projectedenddate, extensions, server_id, is_new ,values_json, displaytype, displayname, " +
                    "externalDomainItemUrl, externalDomainItemId, status) " +
                    "SELECT  user_id, id, version, geometry, externalid, workordertype_id, " +
                    "workorderstatus_id, workorderpriority_id, workorderreason_id, organisationalunit_id, address_id," +
                    "notes,creationdate,createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, " +
                    "projectedstartdate, projectedenddate, extensions, server_id, is_new ,values_json, displaytype, displayname, " +
                    "relatedbaseurl, relatedid, status FROM workOrder_backup");

            // Moves links to 'rest/services' URLs into relatedItemId1. All SET expressions read
            // the row's values from before the update, so the URL is joined before it is cleared.
            // For example, URL 'a/rest/services/b/' with id '7' gives 'a/rest/services/b/7'.
            db.execSQL("UPDATE workorder SET relatedItemType = 'GeoServices', relatedItemId1 = externalDomainItemUrl || externalDomainItemId, " +
                    "externalDomainItemId = NULL, externalDomainItemUrl = NULL where externalDomainItemId is not NULL and externalDomainItemUrl LIKE '%rest/services%' " +
                    "and externalDomainItemUrl LIKE '%/'");

            // Same conversion for URLs without a trailing slash, adding one. For example,
            // 'a/rest/services/b' with id '7' gives 'a/rest/services/b/7'. Rows converted by the
            // previous statement now have a NULL id, so they are not matched twice.
            db.execSQL("UPDATE workorder SET relatedItemType = 'GeoServices', relatedItemId1 = externalDomainItemUrl || '/' || externalDomainItemId , " +
                    "externalDomainItemId = NULL, externalDomainItemUrl = NULL where externalDomainItemId is not NULL and externalDomainItemUrl LIKE '%rest/services%' " +
                    "and externalDomainItemUrl NOT LIKE '%/'");

            db.execSQL("DROP TABLE workOrder_backup");
        }

        if (oldDBVer < 56)
        {
            // Repeats the two-way conversion for URLs containing '/artifacts/'; rows matching
            // neither pattern keep their external URL and id.
            db.execSQL("UPDATE workorder SET relatedItemType = 'GeoServices', relatedItemId1 = externalDomainItemUrl || externalDomainItemId, " +
                    "externalDomainItemId = NULL, externalDomainItemUrl = NULL where externalDomainItemId is not NULL and externalDomainItemUrl LIKE '%/artifacts/%' " +
                    "and externalDomainItemUrl LIKE '%/'");

            db.execSQL("UPDATE workorder SET relatedItemType = 'GeoServices', relatedItemId1 =  externalDomainItemUrl || '/' || externalDomainItemId, " +
                    "externalDomainItemId = NULL, externalDomainItemUrl = NULL where externalDomainItemId is not NULL and externalDomainItemUrl LIKE '%/artifacts/%' " +
                    "and externalDomainItemUrl NOT LIKE '%/'");
        }

        if (oldDBVer < 57)
        {
            // Existing rows get NULL. The version 66 rebuild of this table copies only four named
            // columns, so this column does not survive that step.
            db.execSQL("ALTER TABLE customformattribute ADD COLUMN value_server_id TEXT NULL");
        }

        if (oldDBVer < 58)
        {
            // Existing forms take bulk_data 0; positions start NULL. Each of the three new columns
            // gets its own index.
            db.execSQL("ALTER TABLE customform ADD COLUMN bulk_data INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE customform ADD COLUMN pos_x FLOAT NULL");
            db.execSQL("ALTER TABLE customform ADD COLUMN pos_y FLOAT NULL");
            db.execSQL("CREATE INDEX bulkData on customform(bulk_data)");
            db.execSQL("CREATE INDEX iPosX on customform(pos_x)");
            db.execSQL("CREATE INDEX iPosY on customform(pos_y)");
        }

        if (oldDBVer < 59)
        {
            // Each telog table keyed by id uses REPLACE, so re-inserting a measurement or unit
            // with a known id overwrites the stored row.
            db.execSQL("CREATE TABLE telogmeasurement (\n" +
                            "    id        INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n" +
                            "    siteId    INTEGER,\n" +
                            "    name      TEXT,\n" +
                            "    typeId    INTEGER,\n" +
                            "    unitId    INTEGER,\n" +
                            "    isRaw     INTEGER,\n" +
                            "    isHidden  INTEGER,\n" +
                            "    isVirtual INTEGER\n" +
                            ")");

            db.execSQL("CREATE TABLE telogmeasurementunit (\n" +
                            "    id         INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n" +
                            "    classId    INTEGER,\n" +
                            "    isDefault  INTEGER,\n" +
                            "    shortName  TEXT,\n" +
                            "    mediumName TEXT,\n" +
                            "    longName   TEXT,\n" +
                            "    conversion FLOAT\n" +
                            ")");
        }

        if (oldDBVer < 60)
        {
            // Follows the same id-keyed REPLACE layout as the measurement tables above.
            db.execSQL("CREATE TABLE telogmeasurementtype (\n" +
                            "    id         INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n" +
                            "    classId    INTEGER,\n" +
                            "    isHidden  INTEGER\n" +
                            ")");
        }

        if (oldDBVer < 61)
        {
            // One configuration row per (recId, channelId); a repeated pair replaces the stored
            // row.
            db.execSQL("CREATE TABLE telogchannelconfig (\n" +
                            "    recId TEXT NOT NULL,\n" +
                            "    channelId INTEGER NOT NULL,\n" +
                            "    measurementId INTEGER,\n" +
                            "    category INTEGER,\n" +
                            "    impulseAvailable INTEGER,\n" +
                            "    sampleRateRequired INTEGER,\n" +
                            "    intervalLengthRequired\tINTEGER,\n" +
                            "    sampleRateSetId INTEGER,\n" +
                            "    intervalLengthSetId INTEGER,\n" +
                            "    bitsPerReading INTEGER,\n" +
                            "    min FLOAT,\n" +
                            "    max FLOAT,\n" +
                            "    slope FLOAT,\n" +
                            "    offset FLOAT,\n" +
                            "    impulseSlope FLOAT,\n" +
                            "    impulseOffset FLOAT,\n" +
                            "    PRIMARY KEY (recId, channelId) ON CONFLICT REPLACE\n" +
                            ")");
        }

        if (oldDBVer < 62)
        {
            // These columns depend on telogchannelconfig, created by the version 61 step, so this
            // step must stay after it.
            db.execSQL("ALTER TABLE telogchannelconfig ADD COLUMN type INTEGER");
            db.execSQL("ALTER TABLE telogchannelconfig ADD COLUMN range INTEGER");
            db.execSQL("ALTER TABLE telogchannelconfig ADD COLUMN enabled INTEGER");
        }

        if (oldDBVer < 63)
        {
            // One row per (recId, channelIndex), with REPLACE on a repeated pair.
            db.execSQL("CREATE TABLE telogsensorchannel (\n" +
                    "    recId TEXT NOT NULL,\n" +
                    "    sensorIndex INTEGER,\n" +
                    "    channelIndex INTEGER NOT NULL,\n" +
                    "    channelName TEXT,\n" +
                    "    enabled INTEGER,\n" +
                    "    storeMin INTEGER,\n" +
                    "    storeAvg INTEGER,\n" +
                    "    storeMax INTEGER,\n" +
                    "    storeTotal INTEGER,\n" +
                    "    dataFormat INTEGER,\n" +
                    "    chnlType INTEGER,\n" +
                    "    category INTEGER,\n" +
                    "    chnlRange INTEGER,\n" +
                    "    nativeUnitId INTEGER,\n" +
                    "    displayedUnitId FLOAT,\n" +
                    "    slope FLOAT,\n" +
                    "    offset FLOAT,\n" +
                    "    PRIMARY KEY (recId, channelIndex) ON CONFLICT REPLACE\n" +
                    ")");
        }

        if (oldDBVer < 64)
            db.execSQL("ALTER TABLE telogsensorchannel ADD COLUMN measurementId INTEGER");

        if (oldDBVer < 65)
            db.execSQL("ALTER TABLE workorder ADD COLUMN subtenant INTEGER");

        if (oldDBVer < 66) {
            // The key includes answerId, so one inspection question can hold several answers,
            // while repeating the same triple replaces the stored row.
            db.execSQL("CREATE TABLE cityworksinspectionanswers (\n" +
                    "    inspectionId INTEGER NOT NULL,\n" +
                    "    questionId INTEGER,\n" +
                    "    answerId INTEGER,\n" +
                    "    PRIMARY KEY (inspectionId, questionId, answerId) ON CONFLICT REPLACE\n" +
                    ")");

            db.execSQL("CREATE TABLE cityworkstemplatequestions (\n" +
                    "    templateId INTEGER NOT NULL,\n" +
                    "    questionId INTEGER,\n" +
                    "    attributeColumnName TEXT,\n" +
                    "    PRIMARY KEY (templateId, questionId) ON CONFLICT REPLACE\n" +
                    ")");

            // rebuild the customformattribute table with a composite primary key
            db.execSQL("ALTER TABLE customformattribute RENAME TO customformattribute_backup"); // rename current table
            // Rebuilt with a composite primary key on form, attribute definition and status.
            db.execSQL("CREATE TABLE customformattribute (" +
                    "   form_id INTEGER NOT NULL," +
                    "   attributedefinition_id INTEGER NOT NULL," +
                    "   value TEXT," +
                    "   status TEXT NOT NULL," +
                    "   PRIMARY KEY (form_id, attributedefinition_id, status) ON CONFLICT REPLACE" +
                    ")");
            // Only these four columns are copied. Backup rows that share (form_id,
            // attributedefinition_id, status) collapse into the last one inserted, through
            // REPLACE.
            db.execSQL("INSERT INTO customformattribute (form_id, attributedefinition_id, value, status) " +
                    " SELECT form_id, attributedefinition_id, value, status FROM customformattribute_backup");
            db.execSQL("DROP TABLE customformattribute_backup");

            // add linktype to domain items
            db.execSQL("ALTER TABLE domainItemRelationship ADD COLUMN linkType INTEGER");

            // add telogsitetype table
            db.execSQL("CREATE TABLE telogsitetype (\n" +
                    "    name TEXT NOT NULL,\n" +
                    "    description TEXT,\n" +
                    "    isDefault INTEGER,\n" +
                    "    defaultTemplateId FLOAT,\n" +
                    "    defaultMeasTypeId FLOAT,\n" +
                    "    userField1Label TEXT,\n" +
                    "    userField2Label TEXT,\n" +
                    "    userField3Label TEXT,\n" +
                    "    userField4Label TEXT,\n" +
                    "    userField5Label TEXT,\n" +
                    "    isCore INTEGER,\n" +
                    "    PRIMARY KEY (name) ON CONFLICT REPLACE\n" +
                    ")");

        }

        if (oldDBVer < 67)
        {
            // Saved queries are keyed per creator and id, with REPLACE on a repeat.
            db.execSQL("CREATE TABLE CWSavedQueries (\n" +
                            "    createdBySid INTEGER NOT NULL,\n" +
                            "    id INTEGER,\n" +
                            "    name TEXT,\n" +
                            "    query TEXT,\n" +
                            "    queryType TEXT,\n" +
                            "    isDownloaded INTEGER,\n" +
                            "    PRIMARY KEY (createdBySid, id) ON CONFLICT REPLACE\n" +
                            ")");

            // Keyed by queryId alone, so each query keeps a single stored result and a new result
            // replaces it.
            db.execSQL("CREATE TABLE CWQueryResults (\n" +
                            "    queryId INTEGER NOT NULL,\n" +
                            "    queryType TEXT,\n" +
                            "    resultJson TEXT,\n" +
                            "    PRIMARY KEY (queryId) ON CONFLICT REPLACE\n" +
                            ")");

            // Link tables from a query to the matching record ids, one row per pair.
            db.execSQL("CREATE TABLE CWInspectionQueryResults (\n" +
                            "    queryId  INTEGER NOT NULL,\n" +
                            "    inspectionId INTEGER,\n" +
                            "    PRIMARY KEY (queryId, inspectionId) ON CONFLICT REPLACE\n" +
                            ")");

            db.execSQL("CREATE TABLE CWWorkOrderQueryResults (\n" +
                            "    queryId INTEGER NOT NULL,\n" +
                            "    workOrderSid INTEGER,\n" +
                            "    PRIMARY KEY (queryId, workOrderSid) ON CONFLICT REPLACE\n" +
                            ")");
        }

        if (oldDBVer < 68) {
            // Same query-to-id link layout as the other result tables, added one version later.
            db.execSQL("CREATE TABLE CWServiceRequestQueryResults (\n" +
                            "    queryId INTEGER NOT NULL,\n" +
                            "    requestId INTEGER,\n" +
                            "    PRIMARY KEY (queryId, requestId) ON CONFLICT REPLACE\n" +
                            ")");
        }
        if (oldDBVer < 69)
        {
            // Existing sensor channels read NULL for both new columns.
            db.execSQL("ALTER TABLE telogsensorchannel ADD COLUMN displaySlope FLOAT");
            db.execSQL("ALTER TABLE telogsensorchannel ADD COLUMN displayOffset FLOAT");
        }
    }


    /**
     * Any open that asks for a version lower than the stored one fails here, leaving the database
     * untouched.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldDBVer, int newDBVer)
    {
        String message = "Downgrade work database from version " + oldDBVer + " to " + newDBVer +" is not supported";
        LogUtils.e(message);
        // Downgrades are not supported, so stop the database initialization
        throw new RuntimeException(message);
    }

}
