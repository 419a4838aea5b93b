/*
 * Decides whether a feature list item passes a search filter written as comma-separated map layer
 * ids, a semicolon, then search text. The text must appear, ignoring case, in the item's display
 * text or type text. The layer test passes when no ids are given, the item has no feature info, or
 * its layer id is listed. Any item that fails is unchecked as a side effect.
 */
package com.welvavex.unity.data;

import com.welvavex.common.util.LogUtils;

import java.util.Arrays;

public class FeatureListFilter
{
    public static final String PARTS_SEPARATOR = ";";
    public static final String MAP_LAYER_IDS_SEPARATOR = ",";

    public static boolean matches(FeatureListItem item, String filter)
    {
        boolean matches;

        String description = item.getDisplayText();
        String itemType = "";
        // By operator precedence, a DomainItemListItem takes its description as type text even
        // when it has feature info.
        if (item.getFeatureInfo() == null && item instanceof AssetListItem)
        {
            itemType = ((AssetListItem) item).getDisplayType();
        }
        else if (item.getFeatureInfo() == null && item instanceof ReplicaListItem || item instanceof DomainItemListItem)
        {
            itemType = item.getDescription();
        }
        else
        {
            itemType = item.getFeatureInfo().getDescription();
        }

        // Limit 2 keeps later semicolons in the search text: "3,7;a;b" gives ids "3,7" and text
        // "a;b".
        String[] parts = filter.split(PARTS_SEPARATOR, 2);
        if (parts.length < 2)
        {
            LogUtils.w("Unexpected number of tokens in feature search filter, expected 2 got: " + parts.length);
            matches = false;
        }
        else
        {
            String mapLayerIdsStr = parts[0];
            String searchText = parts[1].toLowerCase();
            // Splitting "" yields one empty string, which the check below treats as no layer
            // restriction.
            String[] mapLayerIds = mapLayerIdsStr.split(MAP_LAYER_IDS_SEPARATOR);
            String mapLayerId = null;
            if (item.getFeatureInfo() != null)
            {
                mapLayerId = item.getFeatureInfo().getMapLayer().getId().toString();
            }

            // Description, type and searchText are all lowercased before comparing.
            matches = (searchText.isEmpty() || description.toLowerCase().contains(searchText) || itemType.toLowerCase().contains(searchText)) &&
                    ((mapLayerIds.length == 1 && mapLayerIds[0].equals("")) || mapLayerId == null || Arrays.asList(mapLayerIds).contains(mapLayerId));
        }

        // A match leaves the checked state unchanged.
        if (!matches)
        {
            item.setChecked(false);
        }
        return matches;
    }
}
