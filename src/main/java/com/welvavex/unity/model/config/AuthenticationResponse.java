package com.welvavex.unity.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.util.android.ws.WebServiceException;

/**
 * The body of a 401 reply from the data server: why the login was refused, and a description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationResponse {

    /**
     * The reasons the server gives, each with the error status the app shows for it. A reason the
     * app doesn't know is Unknown.
     */
    public enum Type {
        InvalidCredentials(WebServiceException.ErrorStatus.UNAUTHORIZED_INVALID_CREDENTIALS),
        PasswordExpired(WebServiceException.ErrorStatus.UNAUTHORIZED_PASSWORD_EXPIRED),
        Locked(WebServiceException.ErrorStatus.UNAUTHORIZED_LOCKED),
        Disabled(WebServiceException.ErrorStatus.UNAUTHORIZED_DISABLED),
        Unknown(WebServiceException.ErrorStatus.UNAUTHORIZED_UNKNOWN);

        private final WebServiceException.ErrorStatus errorStatus;

        Type(WebServiceException.ErrorStatus errorStatus) {
            this.errorStatus = errorStatus;
        }

        public WebServiceException.ErrorStatus getErrorStatus() {
            return errorStatus;
        }
    }

    private String type;
    private String description;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Type getTypeEnum() {
        for (Type value : Type.values()) {
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        return Type.Unknown;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "AuthenticationResponse{type=" + type + ", description=" + description + "}";
    }
}
