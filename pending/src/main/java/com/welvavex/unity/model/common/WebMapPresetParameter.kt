package com.welvavex.unity.model.common

/**
 * Name of the config table of web map preset parameters. Nothing creates or fills this table yet.
 */
class WebMapPresetParameter {
    companion object {
        const val TABLE_NAME = "webmap_presetparameter"
    }
}
