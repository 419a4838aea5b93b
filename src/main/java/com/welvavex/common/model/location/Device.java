/*
 * Persisted record of a device keyed by its address, with a display name and the time it last
 * connected. TABLE is built with the order clause lastConnected DESC, and findLatestDevice takes
 * the first row of a query over the addresses of the given positioning config devices as the
 * latest one.
 */
package com.welvavex.common.model.location;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.CommonGenericConfigTable;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.db.TPSDKTable;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

public class Device {

    public static final CommonGenericConfigTable<Device> TABLE = new TPSDKTable<>(Device.class, "lastConnected DESC");

    @Column(id = true)
    private String address;

    @Column
    private String name;

    /**
     * The Date is stored in an INTEGER column.
     */
    @Column(type = SqliteType.INTEGER)
    private Date lastConnected;

    public Device() {
    }

    public Device(String address, String name, Date lastConnected) {
        this.address = address;
        this.name = name;
        this.lastConnected = lastConnected;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getLastConnected() {
        return lastConnected;
    }

    public void setLastConnected(Date lastConnected) {
        this.lastConnected = lastConnected;
    }

    @Override
    public String toString() {
        return "Device{" +
                "address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", lastConnected=" + lastConnected +
                '}';
    }

    /**
     * Always passes false for tempDb.
     */
    public long save() {
        return TABLE.insert(false, this);
    }

    public static Collection<Device> findAll() {
        // An empty where clause with no arguments selects every row; the LinkedHashSet keeps rows
        // in the order the query adds them.
        return TABLE.query(new LinkedHashSet<Device>(), false, "", null);
    }

    /**
     * An empty list returns null without querying.
     */
    public static Device findLatestDevice(List<PositioningConfigDevice> positioningConfigDevices) {
        Device device = null;
        if (!positioningConfigDevices.isEmpty()) {
            // For three devices the clause becomes address in (?,?,?), with the trailing comma
            // removed before the closing parenthesis and each value bound from getDevice.
            StringBuilder where = new StringBuilder("address in (");
            String[] params = new String[positioningConfigDevices.size()];
            for (int i = 0; i < positioningConfigDevices.size(); i++) {
                params[i] = positioningConfigDevices.get(i).getDevice();
                where.append("?,");
            }
            where.deleteCharAt(where.length() - 1);
            where.append(")");
            List<Device> devices = TABLE.query(false, where.toString(), params);
            // When no stored device matches any address, null is returned.
            if (!devices.isEmpty()) {
                device = devices.get(0);
            }
        }
        return device;
    }
}
