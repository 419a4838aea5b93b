/*
 * Opens a zip archive from a file with the jazzlib library and exposes it through ZipFileAdapter,
 * wrapping each library entry in a JavaZipEntryAdapter. Entries listed by entries() are later
 * passed back to getInputStream, which unwraps them to read their data; close() releases the
 * archive.
 */
package com.welvavex.util.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipFile;

public class JavaZipFileAdapter implements ZipFileAdapter<JavaZipEntryAdapter> 
{
	private final ZipFile zipFile;
	
	public JavaZipFileAdapter(File downloadedFile) throws IOException 
	{
       this.zipFile = new ZipFile(downloadedFile);
    }

    @Override
    public int size()
    {
    	return zipFile.size();
    }
    
    @Override
    public Enumeration<JavaZipEntryAdapter> entries() 
    {
        // Every entry is wrapped up front, so each call builds a new snapshot whose cost grows
        // with the archive.
        Vector<JavaZipEntryAdapter> wrappedEntries = new Vector<JavaZipEntryAdapter>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while(entries.hasMoreElements()) 
        {
        	wrappedEntries.add(new JavaZipEntryAdapter(entries.nextElement()));
        }
        return wrappedEntries.elements();
    }
    
    @Override
    public InputStream getInputStream(final JavaZipEntryAdapter entry) throws IOException 
    {
		// The adapter's delegate is handed straight to the underlying archive.
		return zipFile.getInputStream(entry.getDelegate());
	}
    
    @Override
    public void close() throws IOException
    {
    	zipFile.close();
	}
}
