/*
 * Event carrying the UserData chosen for a signature, set in the constructor and read through
 * getSelectedUser.
 */
package com.welvavex.unity.forms.events;

import com.welvavex.unity.db.config.UserData;

public class SignatureUserSelectedEvent {

    private UserData selectedUser;

    public SignatureUserSelectedEvent(UserData selectedUser) {
        this.selectedUser = selectedUser;
    }

    public UserData getSelectedUser() {
        return selectedUser;
    }
}
