package net.sf.jazzlib;

/**
 * Stand-in for net.sf.jazzlib.ZipEntry (a zip library no registry serves): an entry of a
 * net.sf.jazzlib.ZipFile, which is java.util.zip's entry (getName, isDirectory, getSize).
 */
public class ZipEntry extends java.util.zip.ZipEntry {

    ZipEntry(java.util.zip.ZipEntry entry) {
        super(entry);
    }
}
