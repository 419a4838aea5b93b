/*
 * Reports whether the AssetDetailScreen found through Navigator is read-only, and returns false
 * when no such screen is found.
 */
@file:JvmName("FxTypeViewAttachmentsKt")

package com.welvavex.unity.forms.attributetype

import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.forms.AssetDetailScreen

fun isReadOnly(): Boolean {
    val assetDetailScreen = Navigator.find { it is AssetDetailScreen } as? AssetDetailScreen
    return assetDetailScreen?.isReadOnly ?: false
}
