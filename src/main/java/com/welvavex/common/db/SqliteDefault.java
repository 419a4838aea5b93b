package com.welvavex.common.db;

/**
 * Default applied on insert, and returned when a NULL cell is read.
 */
public enum SqliteDefault {
    NULL, // No default
    EMPTY, // Empty numeric values and strings
    SPECIAL, // For use when 0 is a valid value - uses out of scope number or string name
    CURRENT, // For a date following creation - won't set database default
    POSITIVE;// Positive default (eg. for boolean columns where true should be favoured)

    /**
     * SPECIAL gives -1, so it can stand apart from 0.
     */
    public Long longValue() {
        switch (this) {
            case NULL:
                return null;
            case EMPTY:
                return 0l;
            case SPECIAL:
                return -1l;
            case CURRENT:
                // Computed on every call, so each read or insert gets the current time.
                return System.currentTimeMillis(); // Set the current date unless an insert value is defined
            case POSITIVE:
                return 1l;
        }
        throw new IllegalArgumentException("Unexpected enum type: " + this);
    }

    public Double doubleValue() {
        switch (this) {
            case NULL:
                return null;
            case EMPTY:
                return 0.0;
            case SPECIAL:
                return -1.0;
            case CURRENT:
                return (double) System.currentTimeMillis();
            case POSITIVE:
                return 1.0;
        }
        throw new IllegalArgumentException("Unexpected enum type: " + this);
    }

    public String stringValue() {
        switch (this) {
            case NULL:
                return null;
            case EMPTY:
                return "";
            case SPECIAL:
                return "SPECIAL";
            case CURRENT:
                return String.valueOf(System.currentTimeMillis());
            case POSITIVE:
                // POSITIVE has no text form, so it stores the same empty string as EMPTY.
                return ""; // If the string value isn't defined then it can't be positive
        }
        throw new IllegalArgumentException("Unexpected enum type: " + this);
    }

    public byte[] byteArrayValue() {
        switch (this) {
            case NULL:
                return null;
            case EMPTY:
            case SPECIAL:
            case CURRENT:
            case POSITIVE:
                // Every default other than NULL gives an empty array.
                return new byte[0]; // Nothing to store but calling method does understand NULL
        }
        throw new IllegalArgumentException("Unexpected enum type: " + this);
    }
}
