package com.welvavex.util.zip;

import net.sf.jazzlib.ZipEntry;

/**
 * Adapter over a jazzlib ZipEntry.
 */
public class JavaZipEntryAdapter implements ZipEntryAdapter<ZipEntry>
{
    private final ZipEntry entry;

    public JavaZipEntryAdapter(ZipEntry entry)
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
