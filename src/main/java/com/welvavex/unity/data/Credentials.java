/*
 * Holds a user's login details: username, password, optional tenant and numeric sub-tenant, a
 * single sign-on flag and name, and a support token. The two shorter constructors chain into the
 * seven-argument one and fill the values they lack with null or false. Equality and hashing use
 * only username, password, tenant and sub-tenant. Two instances that differ only in SSO settings
 * or support token are therefore equal.
 */
package com.welvavex.unity.data;

import com.welvavex.common.sqlite.database.TextUtils;

import java.io.Serializable;
import java.util.Objects;

public class Credentials implements Serializable {

    private static final long serialVersionUID = -1L;

    private final String username;
    private final String password;
    private final String tenant;
    private final String ssoUsername;
    private final boolean ssoEnabled;
    private Long subTenant;
    private String supportToken;

    public Credentials(String username, String password) {
        this(username, password, null, false, null, null);
    }

    public Credentials(String username, String password, String tenant, boolean ssoEnabled, String ssoUsername, String supportToken) {
        this(username, password, tenant, null, ssoEnabled, ssoUsername, supportToken);
    }

    public Credentials(String username, String password, String tenant, Long subTenant, boolean ssoEnabled, String ssoUsername, String supportToken) {
        this.username = username;
        this.password = password;
        this.tenant = tenant;
        this.subTenant = subTenant;
        this.ssoEnabled = ssoEnabled;
        this.ssoUsername = ssoUsername;
        this.supportToken = supportToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals a plain Credentials.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Credentials that = (Credentials) o;

        if (username == null) {
            if (that.username != null) {
                return false;
            }
        } else if (!username.equals(that.username)) {
            return false;
        }
        if (password == null) {
            if (that.password != null) {
                return false;
            }
        } else if (!password.equals(that.password)) {
            return false;
        }
        if (subTenant == null) {
            if (that.subTenant != null) {
                return false;
            }
        } else if (!subTenant.equals(that.subTenant)) {
            return false;
        }
        if (tenant == null) {
            if (that.tenant != null) {
                return false;
            }
        } else if (!tenant.equals(that.tenant)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes.
        // Example: username "a" with the rest null gives 97, then 3007, 93217 and finally 2889727.
        int result = username != null ? username.hashCode() : 0;
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (tenant != null ? tenant.hashCode() : 0);
        result = 31 * result + (subTenant != null ? subTenant.hashCode() : 0);
        return result;
    }

    public String toString() {
        // Shows only whether TextUtils.isEmpty reports the password as empty, never the password
        // text, and leaves out the support token. Tenant and sub-tenant appear only when non-null,
        // as in "bob/[password not empty]@t1+5 ssoEnabled: false ssoUsername: null".
        return username + "/[password" + (TextUtils.isEmpty(password) ? " empty" : " not empty") + "]" + (tenant == null ? "" : "@" + tenant) + (subTenant == null ? "" : "+" + subTenant) + " ssoEnabled: " + ssoEnabled + " ssoUsername: " + ssoUsername;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getTenant() {
        return tenant;
    }

    public Long getSubTenant() {
        return subTenant;
    }

    /**
     * The sub-tenant takes part in equals and hashCode. Changing it on an instance already stored
     * in a hash-based collection can make that instance unfindable there.
     */
    public void setSubTenant(Long subTenant) {
        this.subTenant = subTenant;
    }

    public boolean isSsoEnabled() {
        return ssoEnabled;
    }

    public boolean hasPasswordOrIsSsoEnabled() {
        // Only a null password counts as missing, so an empty string password still returns true.
        return password != null || ssoEnabled;
    }

    public String getSsoUsername() {
        return ssoUsername;
    }

    public String getSupportToken() {
        return supportToken;
    }
}
