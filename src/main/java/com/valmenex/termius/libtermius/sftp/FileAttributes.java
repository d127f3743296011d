package com.valmenex.termius.libtermius.sftp;

/**
 * Attributes of a remote file as the native SFTP channel reports them: size in bytes, the file
 * type (1 is a directory, 5 a symbolic link) and the permission bits.
 */
public final class FileAttributes {
    private final long size;
    private final int type;
    private final int mode;

    /**
     * Stores the values as given, with no range checks; a type other than 1 or 5 is passed through
     * unchanged.
     */
    public FileAttributes(long size, int type, int mode) {
        this.size = size;
        this.type = type;
        this.mode = mode;
    }

    public long getSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    public int getMode() {
        return mode;
    }
}
