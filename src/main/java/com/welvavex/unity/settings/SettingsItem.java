/*
 * Groups a settings title, summary and sub-items with an optional change listener. The title,
 * summary and list are fixed at construction, while the listener is null until setListener is
 * called.
 */
package com.welvavex.unity.settings;

import java.util.List;

public class SettingsItem {
    private final String title;
    private final String summary;
    private final List<SettingsSubItem> subItems;

    private OnSettingsChangeListener listener;

    public SettingsItem(String title, String summary, List<SettingsSubItem> subItems) {
        this.title = title;
        this.summary = summary;
        this.subItems = subItems;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Returns the list given to the constructor itself, not a copy.
     */
    public List<SettingsSubItem> getSubItems() {
        return subItems;
    }

    public OnSettingsChangeListener getListener() {
        return  listener;
    }

    public void setListener(OnSettingsChangeListener changeListener) {
        this.listener = changeListener;
    }
}
