/*
 * A readable zip archive independent of library, where entries() yields type T and getInputStream
 * accepts those same entries back; close() releases it.
 */
package com.welvavex.util.zip;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public interface ZipFileAdapter<T extends ZipEntryAdapter> extends Closeable
{	
    int size();
    Enumeration<T> entries();    
    InputStream getInputStream(T entry) throws IOException;
}
