package com.welvavex.util.zip;

import java.util.zip.ZipEntry;

/**
 * Adapter over a java.util.zip ZipEntry.
 */
public class NativeZipEntryAdapter implements ZipEntryAdapter<ZipEntry>
{
    private final ZipEntry entry;

    public NativeZipEntryAdapter(ZipEntry entry)
    {
        this.entry = entry;
    }

    @Override
    public boolean isDirectory()
    {
        return entry.isDirectory();
    }

    @Override
    public String getName()
    {
        return entry.getName();
    }

    /**
     * The uncompressed size, or -1 when it is not known.
     */
    @Override
    public long getSize()
    {
        return entry.getSize();
    }

    @Override
    public ZipEntry getDelegate()
    {
        return entry;
    }
}
