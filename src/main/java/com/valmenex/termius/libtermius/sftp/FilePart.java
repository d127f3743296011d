package com.valmenex.termius.libtermius.sftp;

/**
 * A chunk of file data passed between a file reader and a file writer; the last chunk of a file
 * is flagged so the writer knows when to finish.
 */
public final class FilePart {
    private final byte[] data;
    private final boolean lastPart;

    /**
     * The array is kept, not copied, so the sender must not refill it after handing the part on.
     */
    public FilePart(byte[] data, boolean lastPart) {
        this.data = data;
        this.lastPart = lastPart;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isLastPart() {
        return lastPart;
    }
}
