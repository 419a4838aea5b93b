/*
 * Serves localized strings, plural forms and colours from static in-memory tables keyed by
 * language id, and implements the underscore-prefixed lookup hooks so that each one routes to the
 * default language. A static initializer fills the string and plural tables once, at class load,
 * from a properties resource for the default language only. Other language ids find data only if
 * something else puts it into the public maps. String and plural lookups share the same three-step
 * fallback chain, and the format variants first resolve the text and then apply String.format to
 * it.
 */
package com.welvavex.unity;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MyAppleApplication extends Application {

    public static String getGitHash() {
        return "60757313";
    }

    public static String getVersion() {
        return "5.12.0";
    }

    public static String getJavaFxVersion() {
        return "5.12.0";
    }

    public static String getBuildNumber() {
        return "51";
    }

    @Override
    public String _getString(int stringId) {
        return getString(defaultLangId, stringId);
    }

    // Falls back from the full language id to its base language, then to the default language,
    // and finally to the id itself.
    public String getString(String langId, int stringId) {
        // Example: for "pt-BR" and id 7 the lookups try "pt-BR", then "pt", then "en", and return
        // "7" if none holds the id; for an id without a dash, the second step repeats the first
        // lookup.
        String localised = getStringForLangId(langId, stringId);
        if (localised == null) {
            localised = getStringForLangId(langId.split("-")[0], stringId);
            if (localised == null) {
                localised = getStringForLangId(defaultLangId, stringId);
                if (localised == null) {
                    localised = String.valueOf(stringId);
                }
            }
        }
        return localised;
    }

    private String getStringForLangId(String langId, int stringId) {
        // A missing language table and a present table that lacks the id both yield null, and
        // either one moves the caller on to its next fallback.
        Map<Integer, String> langStrings = strings.get(langId);
        if (langStrings != null) {
            return langStrings.get(stringId);
        }
        return null;
    }

    @Override
    public String _getString(int stringId, Object... formatArgs) {
        return getString(defaultLangId, stringId, formatArgs);
    }

    public String getString(String langId, int stringId, Object... formatArgs) {
        String localised = getString(langId, stringId);
        // Because the fallback chain never returns null, an unknown id formats its decimal text,
        // which holds no format specifiers.
        return String.format(localised, formatArgs);
    }

    @Override
    protected String _getQuantityString(int pluralId, int quantity) {
        return getQuantityString(defaultLangId, pluralId, quantity);
    }

    public String getQuantityString(String langId, int pluralId, int quantity) {
        Map<String, String> langQuantities = getQuantityForLangId(langId, pluralId);
        if (langQuantities == null) {
            langQuantities = getQuantityForLangId(langId.split("-")[0], pluralId);
            if (langQuantities == null) {
                langQuantities = getQuantityForLangId(defaultLangId, pluralId);
                if (langQuantities == null) {
                    return String.valueOf(pluralId);
                }
            }
        }

        String quantityString;
        // Only 0, 1 and everything else are told apart: quantities 2 and -3 both select "other",
        // and no language-specific plural rules are applied.
        if (quantity == 0) {
            quantityString = langQuantities.get("zero");
        } else if (quantity == 1) {
            quantityString = langQuantities.get("one");
        } else {
            quantityString = langQuantities.get("other");
        }

        // A missing category falls back to "other"; if "other" is missing too, the plural id is
        // returned.
        if (quantityString == null) {
            quantityString = langQuantities.get("other");
        }
        if (quantityString == null) {
            quantityString = String.valueOf(pluralId);
        }

        return quantityString;
    }

    private Map<String, String> getQuantityForLangId(String langId, int pluralId) {
        HashMap<Integer, HashMap<String, String>> langPlurals = plurals.get(langId);
        if (langPlurals != null) {
            return langPlurals.get(pluralId);
        }
        return null;
    }

    @Override
    protected String _getQuantityString(int pluralId, int quantity, Object... formatArgs) {
        return getQuantityString(defaultLangId, pluralId, quantity, formatArgs);
    }

    public String getQuantityString(String langId, int pluralId, int quantity, Object... formatArgs) {
        String localised = getQuantityString(langId, pluralId, quantity);
        if (localised != null) {
            return String.format(localised, formatArgs);
        }
        return null;
    }

    @Override
    protected String _getColor(int colorId) {
        return colors.get(colorId);
    }

    /**
     * Outer keys are language ids such as "en"; inner maps are keyed by integer resource id, and
     * for plurals they hold a further map keyed by category name.
     */
    public final static Map<String, Map<Integer, String>> strings = new HashMap<>();
    public final static Map<String, HashMap<Integer, HashMap<String, String>>> plurals = new HashMap<>();
    public final static Map<Integer, String> colors = new HashMap<>();
    public final static String defaultLangId = "en";

    // strings_en.properties holds "<R.string name>=<text>" and "<R.plurals name>.<zero|one|other>=<text>".
    static {
        Properties texts = new Properties();
        try (InputStream in = MyAppleApplication.class.getResourceAsStream("/strings_" + defaultLangId + ".properties")) {
            texts.load(in);
            Map<Integer, String> langStrings = new HashMap<>();
            HashMap<Integer, HashMap<String, String>> langPlurals = new HashMap<>();
            for (String key : texts.stringPropertyNames()) {
                // A key with no dot is a plain string; "items.one" splits into the plural name
                // "items" and the category "one", and any segments past the second are ignored.
                String[] nameAndQuantity = key.split("\\.");
                if (nameAndQuantity.length == 1) {
                    // Plain string names become integer ids through the reverseMap lookup, while
                    // plural names below resolve their id by reading the public static int field
                    // of that name through reflection.
                    langStrings.put(R.string.reverseMap.get(key), texts.getProperty(key));
                } else {
                    // computeIfAbsent gathers all categories of one plural into a single map,
                    // whatever order the keys come in.
                    langPlurals.computeIfAbsent(R.plurals.class.getField(nameAndQuantity[0]).getInt(null), id -> new HashMap<>())
                            .put(nameAndQuantity[1], texts.getProperty(key));
                }
            }
            // The tables are published only after the whole file has parsed, so a failure partway
            // leaves no default-language entry.
            strings.put(defaultLangId, langStrings);
            plurals.put(defaultLangId, langPlurals);
        } catch (IOException | ReflectiveOperationException e) {
            // Wrapping the failure makes class initialization fail, so later uses of the class
            // throw instead of running with empty tables.
            throw new ExceptionInInitializerError(e);
        }
    }
}
