package welvavex.licensing.v1;

/**
 * Stand-in for the licensing library's licence status: S_OK for a valid licence, E_NOT_LICENSED
 * when there is none.
 */
public enum Status {
    S_OK,
    E_NOT_LICENSED
}
