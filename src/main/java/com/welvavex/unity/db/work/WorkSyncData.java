/*
 * Records one sync with a server as an immutable, serializable value: the user id, when it
 * happened, and the server URL and version. toString gives the formatted timestamp, a slash and
 * the user id, then " at " with the URL and version, e.g. "…/42 at URL version".
 */
package com.welvavex.unity.db.work;

import com.welvavex.common.util.BaseDateUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Information about a sync with the server.
 */
public class WorkSyncData implements Serializable {

    private static final long serialVersionUID = -1;

    private final long userId;
    private final Date timestamp;

    private final String serverUrl;
    private final String serverVersion;

    /**
     * The Date reference is stored as given, so later changes the caller makes to that object also
     * show here.
     */
    public WorkSyncData(long userId, Date timestamp, String serverUrl, String serverVersion) {
        this.userId = userId;
        this.timestamp = timestamp;
        this.serverUrl = serverUrl;
        this.serverVersion = serverVersion;
    }

    @Override
    public String toString() {
        return BaseDateUtils.formatTimestamp(timestamp) + "/" + userId + " at " + serverUrl + " " + serverVersion;
    }

    public long getUserId() {
        return userId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getServerVersion() {
        return serverVersion;
    }
}
