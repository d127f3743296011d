package com.valmenex.termius.libtermius.sftp;

/**
 * One entry of a remote directory listing, as the native SFTP channel reports it to
 * IListDirCallback: the bare name, the "ls -l" style long name and the entry's attributes.
 */
public final class DirEntry {
    private final String name;
    private final String longName;
    private final FileAttributes fileAttributes;

    /**
     * The fields are fixed once built. The attributes object is held as given, not copied.
     */
    public DirEntry(String name, String longName, FileAttributes fileAttributes) {
        this.name = name;
        this.longName = longName;
        this.fileAttributes = fileAttributes;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    public FileAttributes getFileAttributes() {
        return fileAttributes;
    }
}
