/*
 * Declares an event type deriving from AbstractEvent that carries no data of its own.
 */
package com.welvavex.unity

import com.welvavex.util.AbstractEvent

class WebMapRefreshEvent : AbstractEvent()
