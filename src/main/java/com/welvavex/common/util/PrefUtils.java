/*
 * Typed preference access built on a few abstract string-keyed reads and writes that a subclass
 * supplies. Overloads taking an int resource id turn it into the preference name through
 * Platform.getInstance().getString, then call the string-keyed version. Dates are stored as longs,
 * with Long.MIN_VALUE meaning "no date". Long lists and sets are stored as comma-separated strings
 * through StringUtils. Two static holders give process-wide access; each stays null until its
 * setter is called.
 */
package com.welvavex.common.util;

import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PrefUtils {
    /**
     * Both holders are only assigned through setInstance and setLocalInstance, so the getters
     * return null until startup code has called those setters.
     */
    private static PrefUtils instance, localInstance;

    static boolean isUserPreference = false;


    public static PrefUtils getInstance() { return instance; }

    public static PrefUtils getLocalInstance() { return localInstance; }

    public static void setInstance(PrefUtils instance) { PrefUtils.instance = instance; }

    public static void setLocalInstance(PrefUtils instance) { PrefUtils.localInstance = instance; }


    // String preferences

    public String getStringPref(int prefNameResId) {
        // A missing preference reads as null here.
        return getStringPref(prefNameResId, null);
    }

    public String getStringPref(int prefNameResId, String defaultValue) {
        // The resource id is only a way to look up the preference name; the stored key is the
        // resolved string.
        return getStringPref(Platform.getInstance().getString(prefNameResId), defaultValue);
    }

    public abstract String getStringPref(String prefName, String defaultValue);

    public void setStringPref(int prefNameResId, String value) {
        setStringPref(Platform.getInstance().getString(prefNameResId), value);
    }
    public abstract void setStringPref(String prefName, String value);


    // Boolean preferences

    public boolean getBooleanPref(int prefNameResId) {
        // A missing boolean preference reads as false.
        return getBooleanPref(prefNameResId, false);
    }

    public boolean getBooleanPref(int prefNameResId, boolean defaultValue) {
        return getBooleanPref(Platform.getInstance().getString(prefNameResId), defaultValue);
    }

    public abstract boolean getBooleanPref(String prefName, boolean defaultValue);

    public abstract void setBooleanPref(String prefName, boolean value);


    // Other preferences

    public abstract boolean containsPref(String prefName);

    public abstract float getFloatPref(String prefName, float defaultValue);

    public abstract void setDoublePref(String prefName, double value);

    public abstract Double getDoublePref(String prefName);

    public abstract Double getDoublePref(String prefName, Double defaultValue);

    public long getLongPref(int prefNameResId, long defaultValue) {
        return getLongPref(Platform.getInstance().getString(prefNameResId), defaultValue);
    }

    public long getLongPref(String prefName, long defaultValue) {
        // The boxed result lets the subclass report a missing key as null, so a stored 0 can be
        // told apart from an absent key: with no key and defaultValue 5, this returns 5.
        Long val = getLongPref(prefName);
        if (val != null) {
            return val;
        } else {
            return defaultValue;
        }
    }

    public abstract Long getLongPref(String prefName);

    public void setLongPref(int prefNameResId, long value) {
        setLongPref(Platform.getInstance().getString(prefNameResId), value);
    }

    public abstract void setLongPref(String prefName, long value);


    // Date preferences

    public Date getDatePref(int prefNameResId) {
        return getDatePref(prefNameResId, null);
    }

    public Date getDatePref(int prefNameResId, Date defaultValue) {
        // Long.MIN_VALUE marks "no date" on both the read and write side: with no stored key and a
        // null default, the default becomes MIN_VALUE and comes back out as null.
        long defaultLong = defaultValue == null ? Long.MIN_VALUE : defaultValue.getTime();
        long longPref = getLongPref(prefNameResId, defaultLong);
        return longPref == Long.MIN_VALUE ? null : new Date(longPref);
    }

    /**
     * Same sentinel rule as the resource-id overload, so a date saved through either overload
     * reads back the same way.
     */
    public Date getDatePref(String prefName, Date defaultValue) {
        long defaultLong = defaultValue == null ? Long.MIN_VALUE : defaultValue.getTime();
        long longPref = getLongPref(prefName, defaultLong);
        return longPref == Long.MIN_VALUE ? null : new Date(longPref);
    }

    public void setDatePref(String prefName, Date value) {
        // A null date is written as Long.MIN_VALUE, so getDatePref returns null for it rather than
        // a Date at that instant.
        long longValue = value == null ? Long.MIN_VALUE : value.getTime();
        setLongPref(prefName , longValue);
    }

    public void setDatePref(int prefNameResId, Date value) {
        long longValue = value == null ? Long.MIN_VALUE : value.getTime();
        setLongPref(prefNameResId, longValue);
    }



    ////////////////////////////////////////////////////////////////////////////
    // Container preferences
    ////////////////////////////////////////////////////////////////////////////

    public List<Long> getLongListPref(int prefNameResId) {
        // The empty default makes a missing key parse to an empty list. The parser skips blank and
        // unparseable entries and logs those it cannot parse, so "3, x,5" gives [3, 5].
        String defaultString = "";
        String listStr = getStringPref(prefNameResId, defaultString);
        return StringUtils.parseLongList(listStr);
    }

    public List<Long> getLongListPref(String prefName) {
        String defaultString = "";
        String listStr = getStringPref(prefName, defaultString);
        return StringUtils.parseLongList(listStr);
    }

    public void setLongListPref(int prefNameResId, Collection<Long> values){
        String value = StringUtils.longListToString(values);
        setStringPref(prefNameResId, value);
    }

    public void setLongListPref(String prefName, Collection<Long> values){
        String value = StringUtils.longListToString(values);
        setStringPref(prefName, value);
    }

    public Set<Long> getLongSetPref(int prefNameResId) {
        String defaultString = "";
        String listStr = getStringPref(prefNameResId, defaultString);
        // The HashSet drops duplicates, so "4,4,7" reads back as {4, 7}.
        return StringUtils.parseLongCollection(new HashSet<Long>(), listStr);
    }

    public Set<Long> getLongSetPref(String prefName) {
        String defaultString = "";
        String listStr = getStringPref(prefName, defaultString);
        return StringUtils.parseLongCollection(new HashSet<Long>(), listStr);
    }

    public void setLongSetPref(int prefNameResId, Collection<Long> values){
        // Sets use the same comma format as lists, written in the set's iteration order, and null
        // elements are logged and left out.
        String value = StringUtils.longListToString(values);
        setStringPref(prefNameResId, value);
    }

    public void setLongSetPref(String prefName, Collection<Long> values){
        String value = StringUtils.longListToString(values);
        setStringPref(prefName, value);
    }


    // Validation methods

    public boolean isValidString(String str, boolean allowNull) {
        // When allowNull is true, every input passes, including blank strings, not only null.
        if (allowNull) {
            return true;
        } else if (str == null || TextUtils.isEmpty(str.trim())) {
            LogUtils.w("Empty string value is not allowed");
            return false;
        } else {
            return true;
        }
    }

    public boolean isValidUrl(String str) {
        if (!isValidString(str, false)) {
            return false;
        }

        try {
            // The URL is built only to test whether it parses, and the object is then discarded.
            new URL(str);
        } catch (MalformedURLException ex) {
            LogUtils.w("'" + str + "' is not a valid URL: " + ex.getMessage());
            return false;
        }

        if (!str.startsWith("http://") && !str.startsWith("https://")) {
            LogUtils.w("'" + str + "' does not start with 'http' or 'https'");
            return false;
        }

        return true;
    }

    public abstract void remove(String prefName);
    public abstract void removePrefix(String prefixName);
}
