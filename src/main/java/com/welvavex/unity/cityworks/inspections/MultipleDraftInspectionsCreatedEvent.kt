/*
 * Marker event extending AbstractEvent, adding no fields or behavior.
 */
package com.welvavex.unity.cityworks.inspections

import com.welvavex.util.AbstractEvent

class MultipleDraftInspectionsCreatedEvent : AbstractEvent()
