package com.welvavex.common.db;

/**
 * A failure of the local data store, wrapping its cause.
 */
public class DataStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataStoreException(Throwable cause) {
        super(cause);
    }
}
