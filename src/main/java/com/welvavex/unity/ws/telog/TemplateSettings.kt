package com.welvavex.unity.ws.telog

/**
 * These represent what is requested by the tool.
 */
data class TemplateSettings(val templateId: String,
                            var preserveCommunications: Boolean = false,
                            var preserveChannelAndSensor: Boolean = false,
                            var preserveSensorConfig: Boolean = false,
                            var disableAlarms: Boolean = false,
                            var preserveAlarms: Boolean = false,
                            var disableImpulse: Boolean = false,
                            var preserveImpulse: Boolean = false
)
