/*
 * Event signalling an RTU domain item refresh, optionally naming a new and an existing RTU id;
 * unlike the other events here, it does not extend AbstractEvent.
 */
package com.welvavex.unity;

public class RefreshRTUDomainItemEvent {
    private final String rtuId;
    private final String existingRtuId;

    /**
     * Both ids are null when this constructor is used.
     */
    public RefreshRTUDomainItemEvent() {
        this.rtuId = null;
        this.existingRtuId = null;
    }

    public RefreshRTUDomainItemEvent(String rtuId, String existingRtuId) {
        this.rtuId = rtuId;
        this.existingRtuId = existingRtuId;
    }

    public String getRtuId() {
        return rtuId;
    }

    public String getExistingRtuId() {
        return existingRtuId;
    }
}
