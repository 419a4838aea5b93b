package welvavex.licensing.v1;

/**
 * Stand-in for the licensing library's error of a failed licence server call.
 */
public class OnlineLicensingException extends Exception {
}
