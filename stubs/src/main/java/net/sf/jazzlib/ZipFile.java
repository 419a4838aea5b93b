/*
 * Wraps java.util.zip.ZipFile; every call goes straight to it, and each listed entry is copied
 * into a jazzlib ZipEntry.
 */
package net.sf.jazzlib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Stand-in for net.sf.jazzlib.ZipFile (a zip library no registry serves): reads a zip file with
 * java.util.zip.ZipFile.
 */
public class ZipFile {
    private final java.util.zip.ZipFile zipFile;

    public ZipFile(File file) throws IOException {
        zipFile = new java.util.zip.ZipFile(file);
    }

    /**
     * @return the number of entries
     */
    public int size() {
        return zipFile.size();
    }

    public Enumeration<? extends ZipEntry> entries() {
        final Enumeration<? extends java.util.zip.ZipEntry> entries = zipFile.entries();
        return new Enumeration<ZipEntry>() {
            @Override
            public boolean hasMoreElements() {
                return entries.hasMoreElements();
            }

            @Override
            public ZipEntry nextElement() {
                return new ZipEntry(entries.nextElement());
            }
        };
    }

    public InputStream getInputStream(ZipEntry entry) throws IOException {
        return zipFile.getInputStream(entry);
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
