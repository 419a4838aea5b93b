package com.welvavex.common.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Static string helpers; list parsers skip blank or unparsable items instead of failing.
 */
public class StringUtils {

    /**
     * Checks whether the given string is null, empty or only whitespace.
     *
     * @param s the string to check
     * @return true if the given string is null or blank, false otherwise.
     */
    public static boolean isNullOrEmpty(final String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Returns a decimal string representation of the double argument
     */
    public static String toString(double doubleVal) {
        // Up to six fraction digits with trailing zeros dropped, e.g. 2.0 gives "2" and 1.25 gives
        // "1.25"; the separator follows the default locale.
        return new DecimalFormat("0.######").format(doubleVal);
    }

    /**
     * Returns a sha256 string representation of the string argument
     */
    public static String sha256(final String s) {
        byte[] bytes = sha256Bytes(s);
        if (bytes != null) {
            return toHex(bytes);
        }
        return null;
    }

    /**
     * Returns a sha256 byte representation of the string argument
     */
    public static byte[] sha256Bytes(final String s) {
        // Null and empty input both give null, not the digest of an empty string.
        if (s == null || s.length() == 0) {
            return null;
        }
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(
                "Cannot find SHA-256 algorithm", e);
            return null;
        }
        // UTF-8 keeps the digest independent of the platform charset.
        messageDigest.update(s.getBytes(Charset.forName("UTF-8")));
        return messageDigest.digest();
    }

    /**
     * Marks a stored password hash made by passwordHash: "pbkdf2$" + salt hex + "$" + hash hex.
     */
    private static final String PASSWORD_HASH_MARKER = "pbkdf2$";

    /**
     * Returns a salted PBKDF2 hash of the password, for storing as the local password hash. Null
     * and empty input both give null, as sha256 does.
     */
    public static String passwordHash(final String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return passwordHash(password, salt);
    }

    private static String passwordHash(final String password, final byte[] salt) {
        if (password == null || password.length() == 0) {
            return null;
        }
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 310000, 256)).getEncoded();
            return PASSWORD_HASH_MARKER + toHex(salt) + "$" + toHex(hash);
        } catch (GeneralSecurityException e) {
            LogUtils.e("Cannot hash password with PBKDF2", e);
            return null;
        }
    }

    /**
     * Checks the password against a stored local password hash. A stored value without the
     * passwordHash marker is an older sha256 hex and is compared as such, so null matches only a
     * null or empty password.
     */
    public static boolean passwordMatches(final String password, final String storedHash) {
        if (storedHash == null || !storedHash.startsWith(PASSWORD_HASH_MARKER)) {
            return Objects.equals(sha256(password), storedHash);
        }
        int saltEnd = storedHash.indexOf('$', PASSWORD_HASH_MARKER.length());
        return saltEnd > 0 && storedHash.equals(passwordHash(password,
            HexFormat.of().parseHex(storedHash, PASSWORD_HASH_MARKER.length(), saltEnd)));
    }

    /**
     * Returns a hex string of the byte array argument
     */
    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // The mask stops sign extension, e.g. byte -1 gives "ff" rather than "ffffffff".
            String hex = Integer.toHexString(0xFF & b);
            // Pads single digits so every byte is two characters, e.g. 10 gives "0a".
            while (hex.length() < 2) {
                hex = "0" + hex;
            }
            result.append(hex);
        }
        return result.toString();
    }

    public static String removeUnderscores(String s) {
        if (s == null) return null;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '_') {
                result.append(c);
            }
        }
        return result.toString();
    }

    public static List<Integer> parseIntList(String listStr) {
        List<Integer> result = new ArrayList<>();
        if (listStr == null) {
            return result;
        }
        // "1, x,,3" gives [1, 3]: items are trimmed, blanks skipped, and "x" logged and dropped.
        String[] strValues = listStr.split("[,]");
        for (String strValue : strValues) {
            strValue = strValue.trim();
            if (!"".equals(strValue)) {
                try {
                    int intVal = Integer.parseInt(strValue);
                    result.add(intVal);
                } catch (NumberFormatException ex) {
                    LogUtils.e("Unable to parse Integer '" + strValue + "': " + ex.getMessage(), ex);
                }
            }
        }
        return result;
    }

    public static String intListToString(Collection<Integer> values) {
        StringBuilder str = new StringBuilder();
        // Values must not be null; null elements are logged and skipped, and items join with ","
        // and no spaces.
        for (Integer value : values) {
            if (value == null) {
                LogUtils.e("Unable to set null Integer value");
            } else {
                if (str.length() > 0) {
                    str.append(',');
                }
                str.append(value.toString());
            }
        }
        return str.toString();
    }

    public static List<Long> parseLongList(String listStr) {
        return parseLongCollection(new ArrayList<Long>(), listStr);
    }

    /**
     * Fills and returns the given collection, so a Set drops duplicates and a List keeps order.
     */
    public static <C extends Collection<Long>> C parseLongCollection(C collection, String collectionStr) {
        if (collectionStr != null) {
            String[] strValues = collectionStr.split("[,]");
            for (String strValue : strValues) {
                strValue = strValue.trim();
                if (!"".equals(strValue)) {
                    try {
                        long longVal = Long.parseLong(strValue);
                        collection.add(longVal);
                    } catch (NumberFormatException ex) {
                        LogUtils.e("Unable to parse Long '" + strValue + "': " + ex.getMessage(), ex);
                    }
                }
            }
        }
        return collection;
    }

    public static String longListToString(Collection<Long> values) {
        StringBuilder str = new StringBuilder();
        for (Long value : values) {
            if (value == null) {
                LogUtils.e("Unable to set null Long value");
            } else {
                if (str.length() > 0) {
                    str.append(',');
                }
                str.append(value.toString());
            }
        }
        return str.toString();
    }

    public static int compareIgnoreCase(String lhs, String rhs) {
        // Nulls sort after every non-null string.
        if (lhs == null && rhs == null) {
            return 0;
        } else if (lhs == null) {
            return 1;
        } else if (rhs == null) {
            return -1;
        } else {
            return lhs.compareToIgnoreCase(rhs);
        }
    }

    public static String toSimplePath(final String featureServiceUrl) {
        // Reduce the URL to host and service path, then replace any characters other than
        // alpha-numerics and '@' with an underscore
        MatcherWrapper mw = new MatcherWrapper(
            "https?://(.*?)/(?:(?:(?:arcgis/)|(.*))rest/services/)?(.*?)(?:/MapServer|/FeatureServer|/$|$)/?",
            featureServiceUrl);

        // Group 1 is the host, group 2 any path before "rest/services/" other than "arcgis/", and
        // group 3 the service path without a trailing MapServer or FeatureServer segment.
        final String intermediate = mw.replaceAll("$1|$2$3");
        // The "|" joining host and path also becomes "_".
        return intermediate.replaceAll("[^0-9a-zA-Z@]", "_");
    }

    /**
    * Gets a cleaned, lower-case name of a DWG folder file.<br>
    * Characters other than letters, digits, '.' and '_' are removed,
    * then '_' and '.' are replaced by "-".
    * @param dirtyString: The raw string with naughty characters<br>
    * @return: A safe string.
    */
    public static String getCleanedName(String dirtyString) {
        // Remove everything that's not safe and convert the rest
        String cleanedName = dirtyString.replaceAll("[^a-zA-Z0-9._]", "");
        // '|' and '$' are already gone after the first step, so only '_' and '.' become "-"; e.g.
        // "My_File.dwg" gives "my-file-dwg". Null input throws.
        return cleanedName.replaceAll("[_|.$]", "-").toLowerCase();
    }

    /**
     * Gets the preemptive basic auth header string based on the given credentials.
     *
     * @param username Username
     * @param password Password
     * @return Basic authorization header for the given credentials.
     */
    public static String getBasicAuthHeader(final String username, final String password) {
        // getBytes() uses the platform default charset.
        return "Basic " + Base64.encode((username + ":" + password).getBytes());
    }

    public static String toStringWithSeparator(Set<String> set, final String separator) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String entry : set) {
            sb.append(entry);
            // The separator goes between entries only, never after the last one.
            if (++count < set.size()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static boolean isValidRtuSerialNumber(final String rtuSerialNumber) {
        // Valid means one to eight characters after trimming.
        return rtuSerialNumber != null
               && !rtuSerialNumber.trim().isEmpty()
               && rtuSerialNumber.trim().length()
                  <= 8; // Must be 8 characters or fewer
    }
}
