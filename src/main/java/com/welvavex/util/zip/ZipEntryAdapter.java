/*
 * A library-neutral archive entry that also exposes its wrapped library object.
 */
package com.welvavex.util.zip;

public interface ZipEntryAdapter<T> 
{
    boolean isDirectory();
    String getName();
    long getSize();
    
    T getDelegate();
}
