/*
 * Wraps the array of pull request items that makes up one pull request. The items are exposed by
 * getWorkOrders, so Jackson writes them under the workOrders property.
 */
package com.welvavex.unity.json.work;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.unity.json.JsonObject;

@JsonIgnoreProperties(value = { "valid", "jsonDataType" }, ignoreUnknown = true)
public class PullRequestJson extends JsonObject {

    private static final long serialVersionUID = -1L;

    private final PullRequestItemJson[] pullRequestItems;

    // The array is stored as passed, not copied.
    public PullRequestJson(PullRequestItemJson[] pullRequestItems) {
        this.pullRequestItems = pullRequestItems;
    }

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.PULL_REQUEST;
    }

    public PullRequestItemJson[] getWorkOrders() {
        return pullRequestItems;
    }

}
