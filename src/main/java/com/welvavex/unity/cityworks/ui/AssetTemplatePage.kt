/*
 * Numbers the steps of the asset template picker, one page index each.
 */
package com.welvavex.unity.cityworks.ui

enum class AssetTemplatePage(val page: Int) {
    ASSET_GROUP(0), ASSET_TYPE(1), TEMPLATE(2), FILTERED_TEMPLATE(3)
}
