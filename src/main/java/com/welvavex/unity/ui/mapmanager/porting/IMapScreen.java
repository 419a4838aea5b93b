/*
 * Map screen contract: show search results as feature item lists keyed by map layer, and reload
 * the navigation toolbar.
 */
package com.welvavex.unity.ui.mapmanager.porting;

import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.util.IndexedLinkedHashMap;

import java.util.List;

public interface IMapScreen {
    void showSearchResults(IndexedLinkedHashMap<MapLayer, List<FeatureListItem>> searchResults);
    void reloadNavToolBar();

}
