/*
 * Exposes a zip archive read with java.util.zip.ZipFile through ZipFileAdapter, wrapping each
 * entry in a NativeZipEntryAdapter. Entries from entries() go back into getInputStream, which
 * unwraps them to read their data; close() releases the archive.
 */
package com.welvavex.util.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeZipFileAdapter implements ZipFileAdapter<NativeZipEntryAdapter> 
{
	private final ZipFile zipFile;
	
	public NativeZipFileAdapter(File file) throws IOException 
	{
       this.zipFile = new ZipFile(file);
    }

    @Override
    public int size()
    {
    	return zipFile.size();
    }
	
	@Override
	public Enumeration<NativeZipEntryAdapter> entries() 
	{
        // All entries are copied eagerly, so the returned enumeration is a fresh snapshot on every
        // call.
        Vector<NativeZipEntryAdapter> wrappedEntries = new Vector<NativeZipEntryAdapter>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while(entries.hasMoreElements()) 
        {
        	wrappedEntries.add(new NativeZipEntryAdapter(entries.nextElement()));
        }
        return wrappedEntries.elements();
    }
	
	@Override
	public InputStream getInputStream(final NativeZipEntryAdapter entry) throws IOException 
	{
		// Reads through the wrapped java.util.zip entry, not the adapter.
		return zipFile.getInputStream(entry.getDelegate());
	}
	
	@Override
	public void close() throws IOException
	{
		zipFile.close();
	}
}
