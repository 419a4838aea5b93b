/*
 * Holds the four login values as mutable fields with no checks, each null until its setter runs
 * and read back unchanged through its getter.
 */
package com.welvavex.unity.data;

/**
 * The body of a password login: posted as JSON to the data server's tokens endpoint.
 */
public class Authentication {

    private String username;
    private String password;
    private String tenant;
    /**
     * Boxed, so an unset sub-tenant stays null rather than defaulting to 0 as a primitive long
     * would.
     */
    private Long subTenant;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public Long getSubTenant() {
        return subTenant;
    }

    public void setSubTenant(Long subTenant) {
        this.subTenant = subTenant;
    }
}
