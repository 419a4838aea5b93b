/*
 * Stores preferences as string-valued Preference records: each setter turns its value into text
 * with toString and saves a Preference under the key, and each getter looks the key up and parses
 * the stored text back, returning a default or null when no record exists.
 */
package com.welvavex.common.util

import com.welvavex.unity.model.work.Preference

/**
 * Implementation of [PrefUtils] using unity database as storage
 *
 * @see PrefUtils
 */
class UserDBPrefUtils : PrefUtils() {

    override fun setStringPref(prefName: String?, value: String?) {
        Preference(prefName, value).save(true)
    }

    override fun getStringPref(prefName: String?, defaultValue: String?): String? {
        val p = Preference.findByKey(prefName, true)
        return if (p != null) p.value else defaultValue
    }

    override fun setLongPref(prefName: String?, value: Long) {
        Preference(prefName, value.toString()).save(true)
    }

    override fun getLongPref(prefName: String?): Long? {
        val p = Preference.findByKey(prefName, true)
        // A stored value that is not a valid long makes toLong throw NumberFormatException rather
        // than return null.
        return if (p != null) p.value.toLong() else null
    }

    override fun setBooleanPref(name: String?, value: Boolean) {
        Preference(name, value.toString()).save(true)
    }

    override fun getBooleanPref(name: String?, defaultValue: Boolean): Boolean {
        val p = Preference.findByKey(name, true)
        // toBoolean yields true only for the text "true" in any letter case, so any other stored
        // string reads as false.
        return if (p != null) p.value.toBoolean() else defaultValue
    }

    override fun getFloatPref(key: String?, defaultValue: Float): Float {
        val p = Preference.findByKey(key, true)
        return if (p != null) p.value.toFloat() else defaultValue
    }

    override fun setDoublePref(key: String?, value: Double) {
        Preference(key, value.toString()).save()
    }
    override fun getDoublePref(key: String?): Double? {
        val p = Preference.findByKey(key)
        // Null is returned both when the key has no record and when its record holds no value.
        return if (p != null && p.value != null) p.value.toDouble() else null
    }

    override fun getDoublePref(key: String?, defaultValue: Double?): Double? {
        val p = Preference.findByKey(key)
        return if (p != null && p.value != null) p.value.toDouble() else defaultValue
    }

    override fun remove(key: String?) {
        Preference.delete(key, true)
    }

    override fun removePrefix(prefix: String?) {
        Preference.deletePrefix(prefix, isUserPreference)
    }

    override fun containsPref(name: String?): Boolean {
        return Preference.findByKey(name, isUserPreference) != null
    }
}
