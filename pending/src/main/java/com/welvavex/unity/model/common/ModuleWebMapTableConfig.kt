package com.welvavex.unity.model.common

/**
 * Names of the config table of a module's web map tables. Nothing creates or fills this table yet.
 */
class ModuleWebMapTableConfig {
    companion object {
        const val TABLE_NAME = "application_webmaptableconfig"
        const val ALIAS_TABLE_NAME = "aliasTableName"
    }
}
