package com.welvavex.unity.model.common

/**
 * Name of the config table of a module's web map JSON. Nothing creates or fills this table yet.
 */
class ModuleWebMapJsonConfig {
    companion object {
        const val TABLE_NAME = "application_webmapjsonconfig"
    }
}
