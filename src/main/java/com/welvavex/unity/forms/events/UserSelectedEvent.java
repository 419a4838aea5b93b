/*
 * Event carrying a selected UserData, given to the constructor and returned by getSelectedUser.
 */
package com.welvavex.unity.forms.events;

import com.welvavex.unity.db.config.UserData;

public class UserSelectedEvent {

    private UserData selectedUser;

    public UserSelectedEvent(UserData selectedUser) {
        this.selectedUser = selectedUser;
    }

    public UserData getSelectedUser() {
        return selectedUser;
    }
}
