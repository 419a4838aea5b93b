/*
 * Links a device identifier to a positioning configuration id, one row per pair. save writes the
 * link, and findByPositioningConfig lists every device linked to a given config.
 */
package com.welvavex.common.model.location;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.CommonGenericConfigTable;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.db.TPSDKTable;

import java.util.List;

/**
 * The composite key with ON CONFLICT REPLACE makes saving an existing device/config pair overwrite
 * that row instead of failing.
 */
@Table(key = "PRIMARY KEY (device, positioningConfig) ON CONFLICT REPLACE")
public class PositioningConfigDevice {
    public static final CommonGenericConfigTable<PositioningConfigDevice> TABLE
            = new TPSDKTable<PositioningConfigDevice>(PositioningConfigDevice.class, "device DESC");


    @Column
    private String device;

    @Column(type = SqliteType.INTEGER)
    private long positioningConfig;

    public PositioningConfigDevice() {

    }

    public PositioningConfigDevice(String device, long positioningConfig) {
        super();
        this.device = device;
        this.positioningConfig = positioningConfig;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public long getPositioningConfig() {
        return positioningConfig;
    }

    public void setPositioningConfig(long positioningConfig) {
        this.positioningConfig = positioningConfig;
    }

    /**
     * Always writes to the main database, never the temporary one.
     */
    public void save() {
        TABLE.insert(false, this);
    }

    /**
     * Matches on the config id only; a null id is sent as the text null by String.valueOf.
     */
    public static List<PositioningConfigDevice> findByPositioningConfig(Long positioningConfigId) {
        return PositioningConfigDevice.TABLE.query(false, "positioningConfig"
                + " = ?", new String[] {
            String.valueOf(positioningConfigId)
        });
    }
}
