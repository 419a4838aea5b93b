package com.welvavex.unity.ui.ios

import com.welvavex.util.AbstractEvent

/**
 * This event will fire when a query download is complete
 */
class QueryDownloadCompleteEvent(
        val queryId: Int,
        val count: Int
) : AbstractEvent()
