package com.welvavex.unity.db.work;

import com.welvavex.common.model.Address;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.unity.db.work.sql.AddressTable;
import com.welvavex.unity.json.work.AddressJson;

/**
 * Address data class.
 */
public class AddressData extends Address {

    /**
     * Fixed serialized form identifier; changing it breaks deserialization of previously stored
     * instances.
     */
    private static final long serialVersionUID = -1;

    /** The address status. */
    protected BaseDomainItem.Status status;

    /** Creates a default constructor. */
    public AddressData() {
        // nothing for now
    }

    /**
     * Creates an address from JSON and internal id.
     * 
     * @param json
     *            the JSON object
     * @param id
     *            the local id
     */
    public AddressData(final AddressJson json, final long id) {
        // The JSON id becomes the server id (-1, no server id yet, becomes null), and the id
        // argument is the local id; addresses built from JSON are always COMPLETE.
        this(id, json.getId() == -1L ? null : json.getId(), json.getAddress1(), json.getAddress2(), json.getAddress3(),
                json.getAddress4(), json.getAddress5(), json.getAddress6(), json.getCity(),
                json.getCounty(), json.getState(), json.getPostCode(),
                BaseDomainItem.Status.COMPLETE);
        status = BaseDomainItem.Status.COMPLETE;
    }

    /**
     * The full arguments constructor.
     * 
     * @param id
     *            the local id
     * @param serverId
     *            the server id
     * @param address1
     *            the first line of the address
     * @param address2
     *            the second line of the address
     * @param address3
     *            the third line of the address
     * @param address4
     *            the fourth line of the address
     * @param address5
     *            the fifth line of the address
     * @param address6
     *            the sixth line of the address
     * @param city
     *            the city
     * @param county
     *            the county
     * @param state
     *            the state
     * @param postcode
     *            the post code
     * @param status
     *            the address status
     */
    public AddressData(final Long id, final Long serverId, final String address1,
            final String address2, final String address3, final String address4,
            final String address5, final String address6, final String city, final String county,
            final String state, final String postcode, final BaseDomainItem.Status status) {
        super(id, serverId, address1, address2, address3, address4, address5, address6, city,
                county, state, postcode);
        this.status = status;
        // The id pair is checked after construction and again on every read of either id.
        AbstractIdentityModel.assertIds(id, serverId);
    }

    @Override
    public String toString() {
        // Shows only the local id.
        return String.valueOf(id);
    }

    @Override
    public long getId() {
        AbstractIdentityModel.assertIds(id, serverId);
        return super.getId();
    }

    @Override
    public Long getServerId() {
        AbstractIdentityModel.assertIds(id, serverId);
        return super.getServerId();
    }

    /**
     * Gets the address status.
     * 
     * @return address status
     */
    public BaseDomainItem.Status getStatus() {
        return status;
    }

    /**
     * Sets the address status.
     * 
     * @param status
     *            the status value
     */
    public void setStatus(final BaseDomainItem.Status status) {
        this.status = status;
    }

    /**
     * Inserts this address into the application's database.
     * 
     * @return the address id
     */
    public long insert() {
        // Throws rather than returning an error code if the insert fails; the returned id goes
        // through getId, so the id check runs again.
        AddressTable.TABLE.insertOrThrow(this);
        return getId();
    }

    /**
     * Update this address.
     * 
     * @return the address id
     */
    public long update() {
        // Matches on the "id" column using the local id, not the server id.
        AddressTable.TABLE.updateSingleItem("id = ?",
                new String[] { String.valueOf(id) },
                AddressTable.TABLE.setItem(this, true));
        return getId();
    }
}
