/*
 * Holds a port's id and name, ignoring unknown JSON fields.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
class TelogSensorPort: Serializable {
	var portId: Long? = null
	var portName: String? = null
	/**
	 * A null name renders as an empty string.
	 */
	override fun toString(): String {
		return portName.orEmpty()
	}
}
