/*
 * Lets implementers report a reference internal id and reference class name.
 */
package com.welvavex.common.model.audit;

public interface IAuditable {
    long getReferenceInternalId();
    String getReferenceClass();
}
