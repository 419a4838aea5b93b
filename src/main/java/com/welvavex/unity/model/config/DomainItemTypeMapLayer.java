/*
 * Represents one persisted link between a domain item type, an optional attribute definition, a
 * compatible domain item type and a compatible map layer. The static finders query the shared
 * TABLE with different column combinations and return a list, a single attribute definition id or
 * a multimap keyed by map layer id. setWebMapLayer resolves a web map layer URL to a map layer id
 * through ConfigData. equals and hashCode cover the four stored ids but not the URL.
 */
package com.welvavex.unity.model.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.KeyGen;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.GenericConfigTable;
import com.welvavex.unity.model.common.MapLayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.welvavex.common.db.SqliteType.INTEGER;

public class DomainItemTypeMapLayer implements Serializable {

    /** Specify a unique serialVersionUID so changes in the class compile-time info doesn't affect deserialization. */
    private static final long serialVersionUID = 2601240493440660040L;

    /**
     * The URL is kept even when no map layer matches. In that case compatibleMapLayerId keeps its
     * previous value (0 on a new object) and only an error is logged. When several layers match,
     * the first one returned wins.
     */
    public void setWebMapLayer(String webMapLayerUrl) {
        webMapLayer = webMapLayerUrl;
        List<MapLayer> mapLayers = ConfigData.queryMapLayerIdForURL(true, webMapLayer);
        if (mapLayers != null && mapLayers.size() > 0)
            compatibleMapLayerId = mapLayers.get(0).getId();
        else
            LogUtils.e("Could not find compatible map layer for web map layer url " + webMapLayerUrl);
    }

    public static final GenericConfigTable<DomainItemTypeMapLayer> TABLE =
            new GenericConfigTable<>(DomainItemTypeMapLayer.class, "compatibleDomainItemTypeId ASC");

    public DomainItemTypeMapLayer() {

    }

    /**
     * Leaves domainItemTypeId at 0 and attributeDefinition null; set those through the chained
     * setters, which return this.
     */
    public DomainItemTypeMapLayer(long compatibleMapLayerId, long compatibleDomainItemTypeId) {
        this.compatibleMapLayerId = compatibleMapLayerId;
        this.compatibleDomainItemTypeId = compatibleDomainItemTypeId;
    }

    @Column(type= INTEGER)
    private long domainItemTypeId;
    public long getDomainItemTypeId() {
        return domainItemTypeId;
    }
    public DomainItemTypeMapLayer setDomainItemTypeId(long domainItemTypeId) {
        this.domainItemTypeId = domainItemTypeId;
        return this;
    }

    @Column(type=INTEGER)
    private Long attributeDefinition;
    public Long getAttributeDefinition() {
        return attributeDefinition;
    }
    public DomainItemTypeMapLayer setAttributeDefinition(Long attributeDefinition) {
        this.attributeDefinition = attributeDefinition;
        return this;
    }

    /**
     * In JSON this field is named domainItemType and the next one mapLayer, so the JSON names
     * differ from the column names.
     */
    @Column(type=INTEGER)
    @JsonProperty("domainItemType")
    private long compatibleDomainItemTypeId;
    public long getCompatibleDomainItemTypeId() {
        return compatibleDomainItemTypeId;
    }
    public DomainItemTypeMapLayer setCompatibleDomainItemTypeId(long compatibleDomainItemTypeId) {
        this.compatibleDomainItemTypeId = compatibleDomainItemTypeId;
        return this;
    }

    @Column(type=INTEGER)
    @JsonProperty("mapLayer")
    private long compatibleMapLayerId;
    public long getCompatibleMapLayerId() {
        return compatibleMapLayerId;
    }
    public DomainItemTypeMapLayer setCompatibleMapLayerId(long compatibleMapLayerId) {
        this.compatibleMapLayerId = compatibleMapLayerId;
        return this;
    }

    @JsonProperty("webMapLayer")
    private String webMapLayer;

    /**
     * Returns null both when no row matches and when the matching row has no attribute definition,
     * so callers cannot tell the two cases apart.
     */
    public static Long getAttributeDefinitionId(long domainItemTypeId, long compatibleDomainItemTypeId) {
        DomainItemTypeMapLayer domainItemTypeMapLayer = TABLE.querySingleItem(false, "domainItemTypeId = ?  AND compatibleDomainItemTypeId = ?", new String[]{String.valueOf(domainItemTypeId), String.valueOf(compatibleDomainItemTypeId)});
        if (domainItemTypeMapLayer != null) {
            return domainItemTypeMapLayer.attributeDefinition;
        }
        return null;
    }

    /**
     * The workOrderType argument is matched against the domainItemTypeId column, and results are
     * keyed by compatibleMapLayerId. LinkedHashMultimap keeps insertion order and stores each
     * key-value pair only once, so two rows that are equal under equals and share a map layer
     * collapse into a single entry.
     */
    public static Multimap<Long, DomainItemTypeMapLayer> findByTypeAttribute(long workOrderType, long attributeDefinitionId) {
        return findByTypeAttribute(workOrderType, attributeDefinitionId, new KeyGen<Long, DomainItemTypeMapLayer>() {
            @Override
            protected Long getKey(DomainItemTypeMapLayer domainItemTypeMapLayer) {
                return domainItemTypeMapLayer.compatibleMapLayerId;
            }
        });
    }

    /**
     * A null attribute definition returns a new, empty, modifiable list without touching the
     * database.
     */
    public static List<DomainItemTypeMapLayer> findCompatibleDomainItemTypes(long compatibleMapLayerId, Long attributeDefinitionId) {
        if (attributeDefinitionId != null) {
            return TABLE.query(new ArrayList<DomainItemTypeMapLayer>(), false,
                    "compatibleMapLayerId = ? AND attributeDefinition = ?",
                    new String[]{String.valueOf(compatibleMapLayerId), String.valueOf(attributeDefinitionId)});
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * workOrderTypeId is compared with domainItemTypeId, so this gives the same rows as
     * findByTypeAttribute narrowed to one map layer, returned as a list.
     */
    public static List<DomainItemTypeMapLayer> findDomainItemTypeMapLayer(long compatibleMapLayerId, long attributeDefinitionId, long workOrderTypeId) {
        String where = "compatibleMapLayerId = ? AND attributeDefinition = ? AND domainItemTypeId = ?";
        return TABLE.query(new ArrayList<DomainItemTypeMapLayer>(), false, where,
                new String[]{String.valueOf(compatibleMapLayerId), String.valueOf(attributeDefinitionId), String.valueOf(workOrderTypeId)});
    }

    /**
     * All ids are bound as strings. keyGen picks the multimap key for each row, which lets the
     * public overload key by map layer id.
     */
    private static <T> Multimap<T, DomainItemTypeMapLayer> findByTypeAttribute(long workOrderType, long attributeDefinitionId,
                                                                               KeyGen<T, DomainItemTypeMapLayer> keyGen) {
        return TABLE.query(LinkedHashMultimap.<T, DomainItemTypeMapLayer>create(), false, "domainItemTypeId = ? AND attributeDefinition = ?",
                new String[]{String.valueOf(workOrderType), String.valueOf(attributeDefinitionId)}, keyGen);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DomainItemTypeMapLayer that = (DomainItemTypeMapLayer) o;

        if (domainItemTypeId != that.domainItemTypeId) return false;
        if (compatibleDomainItemTypeId != that.compatibleDomainItemTypeId) return false;
        if (compatibleMapLayerId != that.compatibleMapLayerId) return false;
        // attributeDefinition is a Long, so it is compared with equals, and two nulls count as
        // equal.
        return !(attributeDefinition != null ? !attributeDefinition.equals(that.attributeDefinition) : that.attributeDefinition != null);

    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by xoring its high and low halves. For example,
        // 4294967297 (2^32+1) xors to 2^32, whose low 32 bits are 0. webMapLayer is left out,
        // matching equals.
        int result = (int) (domainItemTypeId ^ (domainItemTypeId >>> 32));
        result = 31 * result + (attributeDefinition != null ? attributeDefinition.hashCode() : 0);
        result = 31 * result + (int) (compatibleDomainItemTypeId ^ (compatibleDomainItemTypeId >>> 32));
        result = 31 * result + (int) (compatibleMapLayerId ^ (compatibleMapLayerId >>> 32));
        return result;
    }

}
