/*
 * Implements the PrefUtils preference calls on Preference records looked up by key. Getters call
 * Preference.findByKey and parse the stored string. When no record exists, they return the
 * supplied default, or null for the single-argument Long and Double getters. Setters build a new
 * Preference from the key and the value's string form and call save. Removals go to
 * Preference.delete and deletePrefix.
 */
package com.welvavex.common.util;

import com.welvavex.unity.model.work.Preference;

public class DBPrefUtils extends PrefUtils {

	public DBPrefUtils() {
		super();
	}

	@Override
	public String getStringPref(String prefName, String defaultValue) {
		String value;
		Preference p = Preference.findByKey(prefName);
		if (p != null) {
			value = p.getValue();
		} else {
			value = defaultValue;
		}
		return value;
	}

	@Override
	public void setStringPref(String prefName, String value) {
		Preference p = new Preference(prefName, value);
		p.save();
	}

	@Override
	public boolean getBooleanPref(String name, boolean defaultValue) {
		boolean value;
		Preference p = Preference.findByKey(name);
		if (p != null) {
			// parseBoolean gives true only for "true", ignoring case, so any other stored string
			// reads as false rather than as the default.
			value = Boolean.parseBoolean(p.getValue());
		} else {
			value = defaultValue;
		}
		return value;
	}

	@Override
	public void setBooleanPref(String prefName, boolean value) {
		Preference p = new Preference(prefName, Boolean.toString(value));
		p.save();
	}

	@Override
	public boolean containsPref(String name) {
		return (Preference.findByKey(name) != null);
	}

	@Override
	public float getFloatPref(String key, float defaultValue) {
		float value;
		Preference p = Preference.findByKey(key);
		if (p != null) {
			// A stored string that isn't a float makes parseFloat throw NumberFormatException
			// instead of returning the default.
			value = Float.parseFloat(p.getValue());
		} else {
			value = defaultValue;
		}
		return value;
	}

	@Override
	public long getLongPref(String prefName, long defaultValue) {
		// Delegates to the nullable getter, so a record whose value is null also yields the
		// default.
		Long val = this.getLongPref(prefName);
		if (val != null) {
			return val;
		} else {
			return defaultValue;
		}
	}

	@Override
	public Long getLongPref(String prefName) {
		Preference p = Preference.findByKey(prefName);
		if (p != null && p.getValue() != null) {
			return Long.valueOf(p.getValue());
		}
		return null;
	}

	@Override
	public void setLongPref(String prefName, long value) {
		Preference p = new Preference(prefName, String.valueOf(value));
		p.save();
	}

	@Override
	public void setDoublePref(String key, double value) {
		Preference p = new Preference(key, String.valueOf(value));
		p.save();
	}

	@Override
	public Double getDoublePref(String key) {
		Preference p = Preference.findByKey(key);
		if (p != null && p.getValue() != null) {
			return Double.valueOf(p.getValue());
		}
		return null;
	}

	@Override
	public Double getDoublePref(String key, Double defaultValue) {
		Preference p = Preference.findByKey(key);
		if (p != null && p.getValue() != null) {
			return Double.valueOf(p.getValue());
		}
		return defaultValue;
	}

	@Override
	public void remove(String prefName) {
		Preference.delete(prefName);
	}

	@Override
	public void removePrefix(String prefix) {
		Preference.deletePrefix(prefix);
	}
}
