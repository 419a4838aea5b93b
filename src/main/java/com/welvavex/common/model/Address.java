/*
 * Holds one postal address as plain mutable fields, with a getter and setter for each, and can be
 * stored through Java serialization. The local id and the server's id are separate fields, and
 * nothing here links or checks them. No field is checked, and any field may be null, but getId
 * unboxes id and so needs it set.
 */
package com.welvavex.common.model;

import java.io.Serializable;

/**
 * A postal address: six address lines, city, county, state and post code, with the local id and
 * the server's id.
 */
public class Address implements Serializable {

    /**
     * Fixed so that objects serialized earlier still deserialize after compatible changes to the
     * class; without it the JVM derives a value from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed so that it can be null until a value is set; getId unboxes it.
     */
    protected Long id;
    protected Long serverId;
    protected String address1;
    protected String address2;
    protected String address3;
    protected String address4;
    protected String address5;
    protected String address6;
    protected String city;
    protected String county;
    protected String state;
    protected String postCode;

    /**
     * Leaves every field null, for code that fills the address through the setters.
     */
    public Address() {
    }

    /**
     * Copies each argument into its field as given, with no checks, so any of them may be null.
     */
    public Address(Long id, Long serverId, String address1, String address2, String address3,
                   String address4, String address5, String address6, String city, String county,
                   String state, String postCode) {
        this.id = id;
        this.serverId = serverId;
        this.address1 = address1;
        this.address2 = address2;
        this.address3 = address3;
        this.address4 = address4;
        this.address5 = address5;
        this.address6 = address6;
        this.city = city;
        this.county = county;
        this.state = state;
        this.postCode = postCode;
    }

    /**
     * The local id, which must be set.
     */
    public long getId() {
        // Unboxing throws NullPointerException when id is null, for example after the no-argument
        // constructor and before any setId call.
        return id;
    }

    /**
     * Accepts null, after which getId throws until a value is set again.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public String getAddress4() {
        return address4;
    }

    public void setAddress4(String address4) {
        this.address4 = address4;
    }

    public String getAddress5() {
        return address5;
    }

    public void setAddress5(String address5) {
        this.address5 = address5;
    }

    public String getAddress6() {
        return address6;
    }

    public void setAddress6(String address6) {
        this.address6 = address6;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }
}
