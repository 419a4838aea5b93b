/*
 * Pairs a captured signature image with the form field it belongs to.
 */
package com.welvavex.unity.ui.forms

import com.welvavex.unity.forms.CustomFieldData
import javafx.scene.image.WritableImage

class CaptureSignatureEvent(val signatureField : CustomFieldData, val image : WritableImage)
