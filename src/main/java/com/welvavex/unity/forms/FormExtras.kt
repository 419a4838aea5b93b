package com.welvavex.unity.forms

import com.welvavex.unity.db.work.AttachmentData
import java.io.Serializable

/**
 * Container for arguments to forms creation
 *
 * @param attachments Attachments of the form.
 * @param initialValues Map of attribute column name to value.
 */
data class FormExtras(var attachments: List<AttachmentData>?, val initialValues: Map<String, Any>?) :
    Serializable
