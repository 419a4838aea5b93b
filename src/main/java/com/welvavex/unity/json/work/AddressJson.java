/*
 * JSON form of an address, either created empty or copied from a stored AddressData, then read and
 * written through its getters and setters. Unknown properties are ignored, and so are "valid" and
 * "jsonDataType", so the tag returned by getJsonDataType never appears in the JSON. Every field is
 * a plain mutable value with no checks; the text fields stay null unless set or copied.
 */
package com.welvavex.unity.json.work;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.unity.db.work.AddressData;
import com.welvavex.unity.json.JsonObject;

@JsonIgnoreProperties(value = { "valid", "jsonDataType" }, ignoreUnknown = true)
public class AddressJson extends JsonObject {

    private static final long serialVersionUID = -1L;

    // -1 for an empty address; one read from the database carries its local id until the server has given it one.
    private long id = -1L;
    private String address1;
    private String address2;
    private String address3;
    private String address4;
    private String address5;
    private String address6;
    private String city;
    private String county;
    private String state;
    private String postCode;

    // Leaves id at -1 and every text field null.
    public AddressJson() {
    }

    // addressData must not be null, since its getters are called directly; each text value is
    // copied as it stands, without trimming or checking.
    public AddressJson(AddressData addressData) {
        // Prefers the server id and falls back to the local id: server id 7 gives 7, while a null
        // server id and local id 42 gives 42.
        this.id = addressData.getServerId() == null ? addressData.getId() : addressData.getServerId();
        this.address1 = addressData.getAddress1();
        this.address2 = addressData.getAddress2();
        this.address3 = addressData.getAddress3();
        this.address4 = addressData.getAddress4();
        this.address5 = addressData.getAddress5();
        this.address6 = addressData.getAddress6();
        this.city = addressData.getCity();
        this.county = addressData.getCounty();
        this.state = addressData.getState();
        this.postCode = addressData.getPostCode();
    }

    // Constant tag, kept out of the JSON by the class annotation.
    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.ADDRESS;
    }

    public long getId() {
        return id;
    }

    // Overwrites the -1 or local id with any value; nothing checks it.
    public void setId(long id) {
        this.id = id;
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
