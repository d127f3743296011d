/*
 * The Java face of a native SFTP client. Every file-system operation is a native method, and all
 * of them except dispose take a callback, so results arrive through that callback rather than as a
 * return value. Reads and writes also return an IFileStreamController for the open stream. The
 * integer constants give names to result codes so callers can compare them by name instead of by
 * raw number.
 */
package com.valmenex.termius.libtermius.sftp;

public final class Sftp {
    /**
     * The codes run without gaps from 0 to 21, so a value outside that range has no name here.
     */
    public static final int ERROR_OK = 0;
    public static final int ERROR_EOF = 1;
    public static final int ERROR_NO_SUCH_FILE = 2;
    public static final int ERROR_PERMISSION_DENIED = 3;
    public static final int ERROR_FAILURE = 4;
    public static final int ERROR_BAD_MESSAGE = 5;
    public static final int ERROR_NO_CONNECTION = 6;
    public static final int ERROR_CONNECTION_LOST = 7;
    public static final int ERROR_OPERATION_UNSUPPORTED = 8;
    public static final int ERROR_INVALID_HANDLE = 9;
    public static final int ERROR_NO_SUCH_PATH = 10;
    public static final int ERROR_FILE_ALREADY_EXISTS = 11;
    public static final int ERROR_WRITE_PROTECT = 12;
    public static final int ERROR_NO_MEDIA = 13;
    public static final int ERROR_NO_SPACE_ON_FILE_SYSTEM = 14;
    public static final int ERROR_QUOTA_EXCEEDED = 15;
    public static final int ERROR_UNKNOWN_PRINCIPAL = 16;
    public static final int ERROR_LOCK_CONFLICT = 17;
    public static final int ERROR_DIRECTORY_IS_NOT_EMPTY = 18;
    public static final int ERROR_NOT_A_DIRECTORY = 19;
    public static final int ERROR_INVALID_FILENAME = 20;
    public static final int ERROR_LINK_LOOP = 21;

    /**
     * Starts at 0, and no Java method in this class reads or writes it.
     */
    private long mObj = 0;

    /**
     * Returns a controller for the open stream, while readCallback is handed to native code along
     * with the file name.
     */
    public native IFileStreamController getFileReader(String filename, IReadFileCallback readCallback);

    /**
     * Works like getFileReader, and flags is passed to native code unchanged with the file name.
     */
    public native IFileStreamController getFileWriter(String filename, int flags, IWriteFileCallback writeCallback);

    public native void listDir(String dir, IListDirCallback listDirCallback);

    public native void stat(String filename, IStatCallback statCallback);

    /**
     * Has the same shape as stat and takes the same IStatCallback type, so one callback
     * implementation can serve both calls.
     */
    public native void lstat(String filename, IStatCallback statCallback);

    public native void chmod(String filename, int permissions, IGeneralCallback generalCallback);

    public native void rename(String oldpath, String newpath, IGeneralCallback generalCallback);

    public native void symlink(String targetPath, String linkPath, int flags, IGeneralCallback generalCallback);

    public native void readLink(String filename, IReadLinkCallback readLinkCallback);

    /**
     * Takes the IReadLinkCallback type that readLink also uses, so one callback implementation can
     * serve both.
     */
    public native void realPath(String filename, IReadLinkCallback realPathCallback);

    /**
     * close reports its outcome through a callback, but dispose takes none and returns nothing, so
     * only close can signal completion to the caller.
     */
    public native void close(IGeneralCallback generalCallback);

    public native void dispose();

    public native void removeFile(String filename, IGeneralCallback generalCallback);

    public native void removeDir(String dir, IGeneralCallback generalCallback);

    public native void makeDir(String dir, int permissions, IGeneralCallback generalCallback);
}
