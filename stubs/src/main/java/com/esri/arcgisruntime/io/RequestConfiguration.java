// Stand-in for the map SDK's RequestConfiguration: extra headers and whether to raise sign-in challenges.
package com.esri.arcgisruntime.io;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestConfiguration {
    private final Map<String, String> headers = new LinkedHashMap<>();
    private boolean issueAuthenticationChallenge = true;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isIssueAuthenticationChallenge() {
        return issueAuthenticationChallenge;
    }

    public void setIssueAuthenticationChallenge(boolean issue) {
        issueAuthenticationChallenge = issue;
    }
}
