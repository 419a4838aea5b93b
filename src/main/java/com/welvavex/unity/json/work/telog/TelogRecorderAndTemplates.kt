package com.welvavex.unity.json.work.telog

import java.io.Serializable

/**
 * Holds a [TelogRecorder] together with the template recorders available for it.
 */
data class TelogRecorderAndTemplates(val recorder: TelogRecorder, val templates: List<TelogRecorder>, val isLegacyTemplateApi: Boolean) : Serializable
