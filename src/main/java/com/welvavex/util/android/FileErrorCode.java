package com.welvavex.util.android;

/**
 * Outcome of a file operation.
 */
public enum FileErrorCode {
    SUCCESS,
    /** Reading the source timed out. */
    NETWORK_TIMEOUT,
    /** A file could not be found, read, written or deleted. */
    FILE_NOT_FOUND,
    /** The operation was cancelled before it finished. */
    CANCELLED
}
