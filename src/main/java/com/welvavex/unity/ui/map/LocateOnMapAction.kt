/*
 * An Action whose only content is a domain item id.
 */
package com.welvavex.unity.ui.map

import com.welvavex.experimental.uniflow.Action

class LocateOnMapAction(val domainItemId: Long) : Action
