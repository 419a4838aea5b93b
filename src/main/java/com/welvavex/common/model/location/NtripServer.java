/*
 * Persisted NTRIP server settings (credentials, URL, port and correction datum details) together
 * with its list of NtripSource children, which has no column of its own. findById loads an active
 * server row and then its sources by the server id, while insert writes the server row first and
 * then each source pointing back at it. insertAll runs a series of such inserts inside one
 * callInTransaction call and collects their ids in input order. The object identifies itself to
 * the JSON layer as positioning configuration data.
 */
package com.welvavex.common.model.location;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.CommonGenericConfigTable;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.db.TPSDKTable;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NtripServer extends AbstractModel implements IJsonObject {

    private static final long serialVersionUID = 3001547978811800361L;
    /**
     * Also serves as the fallback returned by getCorrectionDatum when correctionDatum is null or
     * empty.
     */
    @Column(type = SqliteType.TEXT)
    private String correctionSpatialReference;
    /**
     * If it is not specified, then correctionSpatialReference is used.
     */
    @Column(type = SqliteType.TEXT)
    private String correctionDatum;
    @Column(type = SqliteType.TEXT)
    private String correctionDatumTransformation;
    /**
     * A Boolean stored as INTEGER, so it may be null, unlike the int port.
     */
    @Column(type = SqliteType.INTEGER)
    private Boolean correctionDatumTransformationForward;
    @Column
    private String userName;
    @Column
    private String password;
    @Column
    private String url;
    @Column(type = SqliteType.INTEGER)
    private int port;
    /**
     * Not a column: filled by findById from the NtripSource table and written row by row in
     * insert.
     */
    private List<NtripSource> sources;

    /**
     * Use the datum if it is set, otherwise use the spatial reference.
     */
    public String getCorrectionDatum() {
        // For example, with correctionDatum empty and correctionSpatialReference X this returns X;
        // an empty string counts as unset just like null.
        return TextUtils.isEmpty(correctionDatum) ? correctionSpatialReference : correctionDatum;
    }

    public void setCorrectionDatum(String correctionDatum) {
        this.correctionDatum = correctionDatum;
    }

    public String getCorrectionSpatialReference() {
        return correctionSpatialReference;
    }

    public void setCorrectionSpatialReference(String correctionSpatialReference) {
        this.correctionSpatialReference = correctionSpatialReference;
    }

    public String getCorrectionDatumTransformation() {
        return correctionDatumTransformation;
    }

    public void setCorrectionDatumTransformation(String correctionDatumTransformation) {
        this.correctionDatumTransformation = correctionDatumTransformation;
    }

    public Boolean getCorrectionDatumTransformationForward() {
        return correctionDatumTransformationForward;
    }

    public void setCorrectionDatumTransformationForward(Boolean correctionDatumTransformationForward) {
        this.correctionDatumTransformationForward = correctionDatumTransformationForward;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public List<NtripSource> getSources() {
        return sources;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so adding to or removing from the
     * list returned by getSources then throws UnsupportedOperationException.
     */
    public void setSources(NtripSource[] sources) {
        this.sources = Arrays.asList(sources);
    }

    public void setSourcesList(List<NtripSource> sources) {
        this.sources = sources;
    }

    public static final CommonGenericConfigTable<NtripServer> TABLE = new TPSDKTable<NtripServer>(NtripServer.class);

    public static NtripServer findById(Long id) {
        String where = "active = ? AND id = ?";
        String[] selectionArgs = {"1", String.valueOf(id)};
        NtripServer ntripServer = TABLE.querySingleItem(false, where, selectionArgs);
        // A missing or inactive server returns null before any source query.
        if (ntripServer == null) {
            return null;
        }
        List<NtripSource> sources = NtripSource.findByNtripServerId(ntripServer.getId());
        ntripServer.setSourcesList(sources);
        return ntripServer;
    }

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.POSITIONING_CONFIG;
    }

    @Override
    public void validate() throws DataValidationException {
        // overridden and left blank intentionally
    }

    public static List<Long> insertAll(final boolean tempDb, final List<NtripServer> ntripServers) throws DataStoreException {
        try {
            // All servers, with their sources, are inserted through one callInTransaction call;
            // any exception thrown inside, checked or not, is rethrown as DataStoreException.
            return TABLE.callInTransaction(tempDb, new Callable<List<Long>>() {
                @Override
                public List<Long> call() throws Exception {
                    List<Long> ids = new ArrayList<Long>();
                    // Ids are added in the same order as the input list, so ids.get(i) belongs to
                    // ntripServers.get(i).
                    for (NtripServer ntripServer : ntripServers) {
                        ids.add(ntripServer.insert(tempDb));
                    }
                    return ids;
                }
            });
        } catch (Exception ex) {
            throw new DataStoreException(ex);
        }
    }

    public long insert(boolean tempDb) {
        // The server row goes in before its sources, and getId afterwards gives its id; each
        // source is then inserted with this server set as its parent, which findByNtripServerId
        // later matches by that id.
        TABLE.insert(tempDb, this);
        // A null sources list inserts the server alone.
        if (sources != null) {
            for (NtripSource source : sources) {
                source.insert(tempDb, this);
            }
        }
        return getId();
    }

}
