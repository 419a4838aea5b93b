/*
 * Describes one toolbar or menu action: a title, icon, optional id, toolbar visibility and an
 * optional callback. The secondary constructors put id first and default visibility to true, and
 * take the title either as text or as a numeric resource id.
 */
package com.welvavex.experimental.framework.widgets

import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import javafx.scene.image.Image

data class ActionItem(
    var title: String?,
    val titleId: Int?,
    val icon: Image,
    var id: String? = null,
    var isVisibleOnToolbar: Boolean,
    val action: (() -> Unit)?
) {
    constructor(
        id: String? = null, title: String, icon: Image,
        isVisibleOnToolbar: Boolean = true,
        action: (() -> Unit)? = null
    ) : this(
        title,
        null,
        icon,
        id,
        isVisibleOnToolbar,
        action
    )

    constructor(
        id: String? = null, titleId: Int, icon: Image,
        isVisibleOnToolbar: Boolean = true,
        action: (() -> Unit)? = null
    ) : this(
        null,
        titleId,
        icon,
        id,
        isVisibleOnToolbar,
        action
    ) {
        // The title is looked up from titleId here. The platform singleton must be an FxPlatform,
        // or this cast throws.
        title = (Platform.getInstance() as FxPlatform).getString(titleId)
    }
}
