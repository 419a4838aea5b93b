/*
 * Links a form's attributes to locator readings and copies each reading of a LocatorMessage into
 * the matching attribute. setupFields must run first: it stores the FormDetail and builds the
 * cached LocatorMessageCustomFields by checking each attribute's column name and field type.
 * saveLocatorMessageToCustomFields then writes the values into those matched attributes and fires
 * the geometry-save and UI-refresh callbacks, in that order. The companion hasFields gives a
 * looser check that looks only for a loc1 column prefix.
 */
package com.welvavex.unity.locator

import com.welvavex.unity.data.FormDetail
import com.welvavex.unity.model.forms.FieldType

class LocatorFormHandler {

  /**
   * Holds the form last given to setupFields and is null until then; assigning it directly does
   * not rebuild customFields.
   */
  var formDetail: FormDetail? = null

  //When a FormDetail is set the locator custom fields are extracted and cached.
  internal var customFields: LocatorMessageCustomFields = LocatorMessageCustomFields()

  //Invoked after locator values have been written to the cached custom fields.
  var saveGeometryCallback:() -> Unit = {}
  /**
   * Runs right after saveGeometryCallback; both default to doing nothing.
   */
  var refreshUICallback:() -> Unit = {}

  /**
   * Replaces the cached fields outright, so attributes matched for an earlier form are dropped.
   */
  fun setupFields(formDetail: FormDetail) {
    this.formDetail = formDetail
    customFields = makeLocatorMessageCustomFields(this.formDetail!!)
  }

  internal fun saveLocatorMessageToCustomFields(locatorMessage: LocatorMessage) {

    // When the scan matched nothing, fieldCount is 0, so nothing is written and neither callback
    // fires.
    if (customFields.fieldCount < 1) {
      //Active form does not contain any usable locator-specific fields.
      return
    }

    // Each reading is copied only if the scan found an attribute for it; readings with no matched
    // attribute are dropped.
    if (customFields.logNumber != null) customFields.logNumber!!.value = locatorMessage.logNumber
    if (customFields.locatorSerialNumber != null) customFields.locatorSerialNumber!!.value = locatorMessage.locatorSerialNumber
    if (customFields.locateFrequency != null) customFields.locateFrequency!!.value = locatorMessage.locateFrequency
    if (customFields.measuredDepthOfUtilityMillimeters != null) customFields.measuredDepthOfUtilityMillimeters!!.value = locatorMessage.measuredDepthOfUtilityMillimeters
    if (customFields.measuredDepthOfUtilityInches != null) customFields.measuredDepthOfUtilityInches!!.value = locatorMessage.measuredDepthOfUtilityInches
    if (customFields.measuredLocateCurrent != null) {
      customFields.measuredLocateCurrent!!.value = locatorMessage.measuredLocateCurrent
    }
    if (customFields.measuredLocateSignalDirection != null) customFields.measuredLocateSignalDirection!!.value = locatorMessage.measuredLocateSignalDirection
    if (customFields.locateMode != null) customFields.locateMode!!.value = locatorMessage.locateMode
    if (customFields.gain != null) customFields.gain!!.value = locatorMessage.gain
    if (customFields.distanceFromLastLogMeters != null) customFields.distanceFromLastLogMeters!!.value = locatorMessage.distanceFromLastLogMeters
    if (customFields.distanceFromLastLogFeet != null) {
      customFields.distanceFromLastLogFeet!!.value = locatorMessage.distanceFromLastLogFeet
    }

    // Reached only when at least one attribute matched, so the geometry save always comes before
    // the UI refresh.
    saveGeometryCallback()
    refreshUICallback()
  }

  /**
   * Scans the attributes of the form in sort order, identifying locator fields through their column name
   * and field type. If multiple fields match the same pattern, only the first occurrence is used.
   */
  private fun makeLocatorMessageCustomFields(formDetail: FormDetail): LocatorMessageCustomFields {

    val cfs = LocatorMessageCustomFields()
    // Counts filled slots; each slot is taken at most once, so n stays at or below 11.
    var n = 0

    //Extract available definition and value for each user field
    val cfData = formDetail.attributes?.values?.filterNotNull()?.sortedBy { it.attributeDefinition.sortOrder } ?: emptyList()

    cfData.forEach {
      val catalogDef = it.attributeDefinition
      val dataType = catalogDef.fieldType
      // Trimming and lowercasing make matching case-insensitive, e.g. " LOC1_Log_Number " becomes
      // "loc1_log_number".
      val fieldName = catalogDef.getColumnName().trim().lowercase()

      // Fields found with wrong data type are ignored.
      if (fieldName.contains("^loc1.*log.*number".toRegex()) && dataType == FieldType.FieldTypeInteger) {
        if (cfs.logNumber == null) { cfs.logNumber = it; n += 1 }
      } else if (fieldName.contains("^loc1.*serial.*number".toRegex()) && dataType == FieldType.FieldTypeString) {
        if (cfs.locatorSerialNumber == null) { cfs.locatorSerialNumber = it; n += 1 }
      } else if (fieldName.contains("^loc1.*frequency".toRegex()) && dataType == FieldType.FieldTypeInteger) {
        if (cfs.locateFrequency == null) { cfs.locateFrequency = it; n += 1 }
      } else if (fieldName.contains("^loc1.*depth.*millimeters".toRegex()) && dataType == FieldType.FieldTypeInteger) {
        if (cfs.measuredDepthOfUtilityMillimeters == null) { cfs.measuredDepthOfUtilityMillimeters = it; n += 1 }
      } else if (fieldName.contains("^loc1.*depth.*inches".toRegex()) && dataType == FieldType.FieldTypeDouble) {
        if (cfs.measuredDepthOfUtilityInches == null) { cfs.measuredDepthOfUtilityInches = it; n += 1 }
      } else if (fieldName.contains("^loc1.*current".toRegex()) && dataType == FieldType.FieldTypeDouble) {
        if (cfs.measuredLocateCurrent == null) { cfs.measuredLocateCurrent = it; n += 1 }
      } else if ((fieldName.contains("^loc1.*signal".toRegex()) || fieldName.contains("^loc1.*direction".toRegex())) && dataType == FieldType.CODED_VALUE) {
        if (cfs.measuredLocateSignalDirection == null) { cfs.measuredLocateSignalDirection = it; n += 1 }
      } else if (fieldName.contains("^loc1.*mode".toRegex()) && dataType == FieldType.CODED_VALUE) {
        if (cfs.locateMode == null) { cfs.locateMode = it; n += 1 }
      } else if (fieldName.contains("^loc1.*gain".toRegex()) && dataType == FieldType.FieldTypeInteger) {
        if (cfs.gain == null) { cfs.gain = it; n += 1 }
      } else if (fieldName.contains("^loc1.*distance.*meters".toRegex()) && dataType == FieldType.FieldTypeInteger) {
        if (cfs.distanceFromLastLogMeters == null) { cfs.distanceFromLastLogMeters = it; n += 1 }
      } else if (fieldName.contains("^loc1.*distance.*feet".toRegex()) && dataType == FieldType.FieldTypeDouble) {
        if (cfs.distanceFromLastLogFeet == null) { cfs.distanceFromLastLogFeet = it; n += 1 }
      }
    }
    // The save path checks this count before writing any value.
    cfs.fieldCount = n
    return cfs
  }

  companion object {

    /**
     * True if there exists at least one field whose column name starts with 'loc1'.
     */
    @JvmStatic
    fun hasFields(formDetail: FormDetail): Boolean {
      // Reads the attributes the same way the scan does, with null maps giving an empty list.
      val cfData = formDetail.attributes?.values?.filterNotNull()?.sortedBy { it.attributeDefinition.sortOrder } ?: emptyList()
      for (item in cfData) {
        val reportingName = item.attributeDefinition.getColumnName().trim().lowercase()
        // Only the prefix is tested, not the field type, so this can return true for a form where
        // the scan matches nothing.
        if (reportingName.contains("^loc1".toRegex())) {
          return true
        }
      }
      return false
    }
  }
}
