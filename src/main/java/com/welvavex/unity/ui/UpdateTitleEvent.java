/*
 * Immutable event carrying a title and its TitleType, both fixed at construction; the type is also
 * exposed as a public final field.
 */
package com.welvavex.unity.ui;

import com.welvavex.unity.ui.uinavigation.TitleType;

public class UpdateTitleEvent {

    private final String title;
    public final TitleType type;

    public String getTitle() {
        return title;
    }

    public TitleType getType() {
        return type;
    }

    public UpdateTitleEvent(String title, TitleType type) {
        this.title = title;
        this.type = type;
    }

}
