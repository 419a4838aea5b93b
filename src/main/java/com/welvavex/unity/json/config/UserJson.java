/*
 * Carries a user between JSON and the app via Jackson. It is built empty for binding, from an id,
 * or from a UserData row whose id, username, display name, active flag and password expiry it
 * copies. Array setters turn bound JSON arrays into lists. validate merges the parent's missing
 * fields with a userName check into one exception. The nested Person holds name parts and builds a
 * display name from first and last when none is set.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.json.SimpleJsonObject;
import com.welvavex.unity.model.common.IdentityProvider;
import com.welvavex.unity.model.common.LicensedFeature;
import com.welvavex.unity.model.userrole.Role;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * These names are left out when writing and skipped when reading, and any other unknown JSON
 * property is ignored rather than failing the parse.
 */
@JsonIgnoreProperties(value = {"valid", "jsonDataType", "description"}, ignoreUnknown = true)
public class UserJson extends SimpleJsonObject {
    private static final long serialVersionUID = -1L;

    // Null and -1 both mean no user and give null; for example create(5L) returns a user with id
    // 5, while create(-1L) returns null.
    public static UserJson create(Long id) {
        return id != null && id != -1 ? new UserJson(id) : null;
    }

    // A non-generic subclass, so a JSON array of users can be bound by naming this class instead
    // of a generic list type.
    public static class UserJsonList extends ArrayList<UserJson> {
    }

    private boolean active = false;
    private String userName = null;
    private Person person = null;
    private Date passwordExpiry = null;
    private List<IdentityProvider> identityProviders;
    private List<LicensedFeature> licensedFeatures;
    private List<Long> organisationalUnits;
    private List<Long> applications;
    private List<Role> roles;
    // Unlike isRTUManager and haveLoggedIn, which start false, this has no default and stays null
    // until set.
    private Boolean isTechnician;
    // Pins the JSON name of this field to isRTUManager.
    @JsonProperty("isRTUManager")
    private Boolean isRTUManager = false;
    private List<Long> allowedDomainItemTypes;
    private String oauthIdp;
    private String oauthRefreshToken;
    private Boolean haveLoggedIn = false;

    public UserJson() {
        super();
    }

    public UserJson(UserData userData) {
        this(userData.getId());
        this.userName = userData.getUsername();
        // Only the display name is set. If UserData returns null for it, Person.getDisplayName
        // falls back to first and last, which are unset, and yields "null null".
        this.person = new Person().setDisplayName(userData.getDisplayName());
        this.active = userData.isActive();
        this.passwordExpiry = userData.getPasswordExpiry();
    }

    public UserJson(long id) {
        super(id, null);
    }

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.USER;
    }

    @Override
    public void validate() throws DataValidationException {
        // Collects every missing field before throwing once: if the parent reports one field and
        // userName is empty, the exception lists the parent's field first and then userName.
        List<String> missingFields = new ArrayList<String>();

        try {
            super.validate();
        } catch (DataValidationException e) {
            missingFields.addAll(e.getMissingFields());
        }

        // userName is the only field this class itself requires.
        if (TextUtils.isEmpty(userName)) {
            missingFields.add("userName");
        }
        if (!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }


    @Override
    public String toString() {
        return LogUtils.toStringWithValidId(getId(), userName);
    }


    ////////////////// Getters & Setters ////////////////

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public Date getPasswordExpiry() {
        return passwordExpiry;
    }

    public void setPasswordExpiry(Date passwordExpiry) {
        this.passwordExpiry = passwordExpiry;
    }

    public List<IdentityProvider> getIdentityProviders() {
        return identityProviders;
    }

    public void setIdentityProviders(IdentityProvider[] identityProviders) {
        if (identityProviders != null) {
            // Copied into an ArrayList so the list can grow; a null array sets the list to null
            // rather than empty.
            this.identityProviders = new ArrayList<IdentityProvider>(Arrays.asList(identityProviders));
        } else
            this.identityProviders = null;
    }

    public List<LicensedFeature> getLicensedFeatures() {
        return licensedFeatures;
    }

    public void setLicensedFeatures(LicensedFeature[] licensedFeatures) {
        if (licensedFeatures != null) {
            this.licensedFeatures = new ArrayList<LicensedFeature>(Arrays.asList(licensedFeatures));
        } else
            this.licensedFeatures = null;
    }

    public List<Long> getOrganisationalUnits() {
        return organisationalUnits;
    }

    public void setOrganisationalUnits(List<Long> organisationalUnits) {
        this.organisationalUnits = organisationalUnits;
    }

    public List<Long> getApplications() {
        return applications;
    }

    public void setApplications(List<Long> applications) {
        this.applications = applications;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(Role[] roles) {
        if (roles != null) {
            // Unlike the other array setters, Arrays.asList keeps the list fixed-size and backed
            // by the given array, so adding or removing roles later throws
            // UnsupportedOperationException.
            this.roles = Arrays.asList(roles);
        } else
            this.roles = null;
    }

    public void setIsTechnician(Boolean isTechnician) {
        this.isTechnician = isTechnician;
    }

    // This and the next two getters all return the same field.
    public Boolean isTechnician() {
        return isTechnician;
    }

    public Boolean getTechnician() {
        return isTechnician;
    }

    public Boolean getIsTechnician() {
        return isTechnician;
    }

    public Boolean getIsRTUManager() {
        return isRTUManager;
    }

    public void setIsRTUManager(Boolean isRTUManager) {
        this.isRTUManager = isRTUManager;
    }

    public List<Long> getAllowedDomainItemTypes() {
        return allowedDomainItemTypes;
    }

    public void setAllowedDomainItemTypes(List<Long> allowedDomainItemTypes) {
        this.allowedDomainItemTypes = allowedDomainItemTypes;
    }

    public Boolean getHaveLoggedIn() {
        return haveLoggedIn;
    }

    public void setHaveLoggedIn(Boolean haveLoggedIn) {
        this.haveLoggedIn = haveLoggedIn;
    }



    public String getOauthIdp() {
        return oauthIdp;
    }

    public void setOauthIdp(String oauthIdp) {
        this.oauthIdp = oauthIdp;
    }

    public String getOauthRefreshToken() {
        return oauthRefreshToken;
    }

    public void setOauthRefreshToken(String oauthRefreshToken) {
        this.oauthRefreshToken = oauthRefreshToken;
    }



    /////// Inner classes /////

    public static class Person implements Serializable {

        private static final long serialVersionUID = -3068160298189398291L;
        private String displayName;
        private String first;
        private String last;

        /**
         * Each setter returns this so calls can be chained, as the UserData constructor does.
         */
        public Person setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Person setFirst(String first) {
            this.first = first;
            return this;
        }

        public Person setLast(String last) {
            this.last = last;
            return this;
        }

        public String getDisplayName() {
            // Falls back to first and last joined by a space, e.g. first Ann and last Lee give
            // "Ann Lee"; an unset part prints as "null".
            return displayName != null ? displayName : (first + " " + last);
        }

        public String getFirst() {
            return first;
        }

        public String getLast() {
            return last;
        }
    }
}
