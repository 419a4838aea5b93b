package com.welvavex.unity.script.json.scriptchain;

/**
 * A prompt button: its text, and the action launched when it is chosen, if any.
 */
public class Button extends LocalisableText {

    private static final long serialVersionUID = 1L;

    private Action action;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }
}
