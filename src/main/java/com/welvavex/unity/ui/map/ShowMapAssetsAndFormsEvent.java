/*
 * Immutable event that carries whether to show assets, the forms to show, a full-screen flag and a
 * feature detail, all fixed by the single constructor.
 */
package com.welvavex.unity.ui.map;

import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FormListItem;

import java.util.List;

/**
 * Event for showing assets and forms on the map.
 */
public class ShowMapAssetsAndFormsEvent {
    private final boolean fullScreen;
    private final List<FormListItem> forms;
    private final boolean showAssets;
    private final FeatureDetail featureDetail;

    /**
     * Argument order differs from field order, with showAssets first and fullScreen third, so
     * swapping the two boolean arguments still compiles.
     */
    public ShowMapAssetsAndFormsEvent(boolean showAssets, List<FormListItem> forms, boolean fullScreen, FeatureDetail featureDetail) {
        this.fullScreen = fullScreen;
        this.showAssets = showAssets;
        this.forms = forms;
        this.featureDetail = featureDetail;
    }

    public FeatureDetail getFeatureDetail() {
        return featureDetail;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isShowAssets() {
        return showAssets;
    }

    public List<FormListItem> getForms() {
        return forms;
    }

    @Override
    public String toString() {
        // The feature detail is left out of this text.
        return "ShowMapAssetsAndFormsEvent{" +
                "fullScreen=" + fullScreen +
                ", forms=" + forms +
                ", showAssets=" + showAssets +
                '}';
    }
}
