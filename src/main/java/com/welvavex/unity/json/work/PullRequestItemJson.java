/*
 * Immutable pair of a record ID and its version, used as one item of a pull request; both are set
 * once in the constructor and exposed only through getters.
 */
package com.welvavex.unity.json.work;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.unity.json.JsonObject;

@JsonIgnoreProperties(value = { "valid", "jsonDataType" }, ignoreUnknown = true)
public class PullRequestItemJson extends JsonObject {

    private static final long serialVersionUID = -1L;

    // Final and without setters, so an item cannot change after construction.
    private final long           id;
    private final long           version;

    public PullRequestItemJson(long id, long version) {
        this.id = id;
        this.version = version;
    }

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.PULL_REQUEST_ITEM;
    }

    public long getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

}
