// Stand-in for the map SDK's AuthenticationChallengeResponse: go on with a credential, or cancel.
package com.esri.arcgisruntime.security;

public final class AuthenticationChallengeResponse {
    public enum Action { CONTINUE_WITH_CREDENTIAL, CANCEL }

    private final Action action;
    private final Object parameter;

    public AuthenticationChallengeResponse(Action action, Object parameter) {
        this.action = action;
        this.parameter = parameter;
    }

    public Action getAction() {
        return action;
    }

    public Object getParameter() {
        return parameter;
    }
}
