package com.welvavex.unity.model.common

/**
 * Names of the config table of a module's web map layers. Nothing creates or fills this table yet.
 */
class ModuleWebMapLayerConfig {
    companion object {
        const val TABLE_NAME = "application_webmaplayerconfig"
        const val WEB_MAP_ID = "webMapId"
    }
}
