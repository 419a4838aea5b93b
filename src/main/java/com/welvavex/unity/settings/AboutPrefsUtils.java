package com.welvavex.unity.settings;

import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.CopyrightListItem;
import com.welvavex.unity.db.config.BasemapDefinitionData;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for providing about settings prefs fragment
 */
public class AboutPrefsUtils {

    public static ArrayList<CopyrightListItem> getCopyrightListItems() {

        ArrayList<CopyrightListItem> copyrightListItems = new ArrayList<>();

        // add attributions and copyrights for all configured online base map data sources
        List<BasemapDefinitionData> allOnlineBasemapDefinitions = ConfigData.queryAllOnlineBasemapDefinitions(false);
        // The query is made with false, and its result is iterated directly, so it must not be
        // null.
        for (final BasemapDefinitionData onlineBasemapDefinition : allOnlineBasemapDefinitions) {
            String copyrightText = onlineBasemapDefinition.getCopyrightText();
            if (!TextUtils.isEmpty(copyrightText)) {
                copyrightListItems.add(new CopyrightListItem(
                        Platform.getInstance().getString(R.string.copyright_title, onlineBasemapDefinition.getTitle()),
                        onlineBasemapDefinition.getAuthor(),
                        copyrightText)
                );
            }
        }

        copyrightListItems.add(new CopyrightListItem(
                Platform.getInstance().getString(R.string.cp_esri_editor_api_title),
                Platform.getInstance().getString(R.string.cp_esri_editor_api_author),
                Platform.getInstance().getString(R.string.cp_esri_editor_api_text)));

        copyrightListItems.add(new CopyrightListItem(
                Platform.getInstance().getString(R.string.cp_spring_framework_title),
                Platform.getInstance().getString(R.string.cp_spring_author),
                Platform.getInstance().getString(R.string.cp_spring_text)));

        copyrightListItems.add(new CopyrightListItem(
                Platform.getInstance().getString(R.string.cp_okhttp_title),
                Platform.getInstance().getString(R.string.cp_okhttp_author),
                Platform.getInstance().getString(R.string.cp_okhttp_text)));

        return copyrightListItems;
    }

    /**
     * Fills settings_version_text with the three values in the order given, so the argument order
     * must match the resource's placeholders.
     */
    public static String getVersionSummary(String appVersion, String buildData, String gitHod) {
        return Platform.getInstance().getString(R.string.settings_version_text, appVersion, buildData, gitHod);
    }
}
