package com.welvavex.common;

/**
 * The action button of a toast: its title, and what happens when it is pressed.
 */
public abstract class ToastAction {
    private String actionTitle;

    public String getActionTitle() {
        return actionTitle;
    }

    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    public abstract void toastActionPressed();
}
