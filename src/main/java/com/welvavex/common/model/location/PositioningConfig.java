/*
 * Models a stored positioning setup: a geoid grid file, an antenna height, and references to a
 * connection type, primary and secondary correction types, an NTRIP source and an NTRIP server. It
 * is persisted through the shared TABLE and exchanged as JSON. Saving runs child-first: insert
 * writes each present referenced object before the config row, and insertAll wraps a batch of such
 * inserts in one transaction. Loading runs the other way: findById reads the active row, then
 * replaces each referenced object with the record its own findById returns for that id. The
 * correction-datum getters delegate to the NTRIP server and yield null when none is set.
 */
package com.welvavex.common.model.location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.CommonGenericConfigTable;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.db.TPSDKTable;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.sqlite.database.SQLException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PositioningConfig extends AbstractModel implements IJsonObject {
    public static final int POSITION_CONFIGURATION_NONE = -1;
    private static final long serialVersionUID = 1595612999028232719L;

    @Column
    private String geoidGridFile;

    /**
     * Stored as an INTEGER column, like the other referenced objects, and findById swaps the
     * loaded object for the full record fetched by its id.
     */
    @Column(type = SqliteType.INTEGER)
    private ConnectionType connectionType;

    @Column(type = SqliteType.FLOAT)
    private Double antennaHeight;

    @Column(type = SqliteType.INTEGER)
    protected NtripServer ntripServer;

    @Column(type = SqliteType.INTEGER)
    private CorrectionType primaryType;

    @Column(type = SqliteType.INTEGER)
    private CorrectionType secondaryType;

    @Column(type = SqliteType.INTEGER)
    private NtripSource ntripSource;

    public PositioningConfig() {
    }

    @Override
    public JsonDataType getJsonDataType() {
        return JsonDataType.POSITIONING_CONFIG;
    }

    @Override
    public void validate() throws DataValidationException {
    }

    public String getGeoidGridFile() {
        return geoidGridFile;
    }

    public void setGeoidGridFile(String geoidGridFile) {
        this.geoidGridFile = geoidGridFile;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public Double getAntennaHeight() {
        return antennaHeight;
    }

    public void setAntennaHeight(Double antennaHeight) {
        this.antennaHeight = antennaHeight;
    }

    public NtripServer getNtripServer() {
        return ntripServer;
    }

    public void setNtripServer(NtripServer ntripServer) {
        this.ntripServer = ntripServer;
    }

    public NtripSource getNtripSource() {
        return ntripSource;
    }

    public void setNtripSource(NtripSource ntripSource) {
        this.ntripSource = ntripSource;
    }

    @JsonIgnore
    public String getCorrectionDatum() {
        return ntripServer != null ? ntripServer.getCorrectionDatum() : null;
    }

    @JsonIgnore
    public String getCorrectionDatumTransformation() {
        return ntripServer != null ? ntripServer.getCorrectionDatumTransformation() : null;
    }

    public Boolean getCorrectionDatumTransformationForward() {
        return ntripServer != null ? ntripServer.getCorrectionDatumTransformationForward() : null;
    }

    public CorrectionType getPrimaryType() {
        return primaryType;
    }

    /**
     * Null-safe shortcut that gives null when no primary type is set, otherwise the type's own
     * enum.
     */
    public CorrectionType.Type getPrimaryTypeEnum() {
        return primaryType == null ? null : primaryType.getCorrectionTypeEnum();
    }

    public void setPrimaryType(CorrectionType primaryType) {
        this.primaryType = primaryType;
    }

    public CorrectionType getSecondaryType() {
        return secondaryType;
    }

    public CorrectionType.Type getSecondaryTypeEnum() {
        return secondaryType == null ? null : secondaryType.getCorrectionTypeEnum();
    }

    public void setSecondaryType(CorrectionType secondaryType) {
        this.secondaryType = secondaryType;
    }

    /**
     * Shared table accessor used by every persistence method here, including insert, insertAll,
     * findById and findAll.
     */
    public static final CommonGenericConfigTable<PositioningConfig> TABLE
            = new TPSDKTable<PositioningConfig>(PositioningConfig.class);

    /**
     * Writes referenced objects first so their rows exist before this config is stored. Connection
     * and correction types are always written when present, while the NTRIP source and server are
     * skipped when shallow. Returns the value from TABLE.insert. An SQLException from any step is
     * wrapped in DataStoreException; this method opens no transaction itself, whereas insertAll
     * runs it inside one.
     */
    public long insert(boolean tempDb) throws DataStoreException {
        try {
            if (getConnectionType() != null) {
                getConnectionType().insert(tempDb);
            }
            if(getPrimaryType() != null) {
                getPrimaryType().insert(tempDb);
            }
            if(getSecondaryType() != null) {
                getSecondaryType().insert(tempDb);
            }
            if(getNtripSource() != null && !ntripSource.isShallow()){
                getNtripSource().insert(tempDb);
            }
            if(ntripServer != null && !ntripServer.isShallow()){
                ntripServer.insert(tempDb);
            }
            return TABLE.insert(tempDb, this);

        } catch (SQLException se) {
            throw new DataStoreException(se);
        }
    }

    /**
     * True only for the TPSDK_RSeries category; a missing connection type counts as false.
     */
    public boolean isTpsdkPositioningConfig() {
        if (getConnectionType() == null) {
            return false;
        }
        ConnectionType.Category category = getConnectionType().getCategory();
        return category == ConnectionType.Category.TPSDK_RSeries;
    }

    public boolean isTMMPositioningConfig() {
        if (getConnectionType() == null) {
            return false;
        }
        ConnectionType.Category category = getConnectionType().getCategory();
        return category == ConnectionType.Category.TMM;
    }

    /**
     * Union of the two checks above: true for TPSDK_RSeries or TMM, and false when no connection
     * type is set.
     */
    public boolean isTpsdkOrTMMPositioningConfig() {
        if (getConnectionType() == null) {
            return false;
        }
        ConnectionType.Category category = getConnectionType().getCategory();
        boolean isRSeries = (category == ConnectionType.Category.TPSDK_RSeries);
        boolean isTMM = (category == ConnectionType.Category.TMM);
        return (isRSeries || isTMM);
    }

    /**
     * Inserts every config within one transaction on the chosen database and returns their getId()
     * values in input order; an empty list yields an empty list. Any failure, including a checked
     * exception from call, is rethrown as DataStoreException.
     */
    public static List<Long> insertAll(final boolean tempDb,
            final List<PositioningConfig> positioningConfigs) throws DataStoreException {
        try {
            return TABLE.callInTransaction(tempDb, new Callable<List<Long>>() {

                @Override
                public List<Long> call() throws Exception {
                    List<Long> ids = new ArrayList<Long>();
                    for (PositioningConfig positioningConfig : positioningConfigs) {
                        positioningConfig.insert(tempDb);
                        ids.add(positioningConfig.getId());
                    }
                    return ids;
                }
            });
        } catch (Exception ex) {
            throw new DataStoreException(ex);
        }
    }

    /**
     * Loads only an active row (active = 1) from the main database and returns null if none
     * matches. Each referenced object found on the row is replaced by its own findById result, so
     * a reference whose record is gone becomes whatever that lookup returns. All reads run in one
     * transaction, and any exception is logged and rethrown unchecked.
     */
    public static PositioningConfig findById(long positioningConfigId) {
        final String where = "active = ? AND id = ?";
        final String[] selectionArgs = {"1", String.valueOf(positioningConfigId)};
        try {
            return TABLE.callInTransaction(false, new Callable<PositioningConfig>() {
                @Override
                public PositioningConfig call() throws Exception {
                    PositioningConfig positioningConfig
                            = PositioningConfig.TABLE.querySingleItem(false, where, selectionArgs);
                    if (positioningConfig != null) {
                        if (positioningConfig.getNtripServer() != null) {
                            positioningConfig.setNtripServer(
                                    NtripServer.findById(positioningConfig.getNtripServer().getId()));
                        }
                        if (positioningConfig.getConnectionType() != null) {
                            long id = positioningConfig.getConnectionType().getId();
                            ConnectionType connectionType = ConnectionType.findById(id);
                            positioningConfig.setConnectionType(connectionType);
                        }
                        if(positioningConfig.getPrimaryType() != null) {
                            positioningConfig.setPrimaryType(CorrectionType.findById(
                                    positioningConfig.getPrimaryType().getId()));
                        }
                        if(positioningConfig.getSecondaryType() != null) {
                            positioningConfig.setSecondaryType(CorrectionType.findById(
                                    positioningConfig.getSecondaryType().getId()));
                        }
                        if(positioningConfig.getNtripSource() != null) {
                            positioningConfig.setNtripSource(NtripSource.findById(
                                    positioningConfig.getNtripSource().getId()));
                        }
                    }
                    return positioningConfig;
                }
            });
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage(), ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns all active rows without the reference reloading that findById does, so referenced
     * objects stay as the table query builds them.
     */
    public static List<PositioningConfig> findAll() {
        final String where = "active = ?";
        final String[] selectionArgs = {"1"};
        return PositioningConfig.TABLE.query(false, where, selectionArgs);
    }

    /**
     * The preference stored under pk_pole_height wins whenever it is set. Only when it is absent
     * does the config's own antennaHeight apply, and that may itself be null.
     */
    public Double getOverriddenAntennaHeight() {
        Double antennaHeight = PrefUtils.getInstance().getDoublePref("pk_pole_height");
        if (antennaHeight == null) {
            antennaHeight = this.antennaHeight;
        }
        return antennaHeight;
    }
}
