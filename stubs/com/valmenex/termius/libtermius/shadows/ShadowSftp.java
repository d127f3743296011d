package com.valmenex.termius.libtermius.shadows;

import com.valmenex.termius.libtermius.sftp.DirEntry;
import com.valmenex.termius.libtermius.sftp.FileAttributes;
import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IGeneralCallback;
import com.valmenex.termius.libtermius.sftp.IListDirCallback;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IReadLinkCallback;
import com.valmenex.termius.libtermius.sftp.IStatCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.sftp.Sftp;

import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.common.SftpException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Stand-in for the native SSH core's SFTP channel (libtermius, not available here): each request
 * goes to Apache MINA SSHD's SFTP client on a worker thread and its result comes back through the
 * callback on the event loop. Files are read and written part by part through stream
 * controllers.
 */
@Implements(value = Sftp.class, isInAndroidSdk = false)
public class ShadowSftp {
    private static final int PART_SIZE = 32 * 1024;
    /** FileAttributes types as the callers read them. */
    private static final int TYPE_DIRECTORY = 1;
    private static final int TYPE_REGULAR = 2;
    private static final int TYPE_SYMLINK = 5;

    SftpClient client;

    /** The SFTP status codes are the Sftp.ERROR_* values; any other failure is a lost connection. */
    static int errorCode(Exception e) {
        return e instanceof SftpException ? ((SftpException) e).getStatus() : Sftp.ERROR_CONNECTION_LOST;
    }

    private interface Request {
        void run() throws IOException;
    }

    private void request(Request request, IntConsumer onError) {
        NativeLoop.work(() -> {
            try {
                request.run();
            } catch (IOException e) {
                NativeLoop.post(() -> onError.accept(errorCode(e)));
            }
        });
    }

    private void general(Request request, IGeneralCallback callback) {
        request(() -> {
            request.run();
            NativeLoop.post(callback::onSuccess);
        }, callback::onError);
    }

    private static FileAttributes attributes(SftpClient.Attributes attributes) {
        int type = attributes.isDirectory() ? TYPE_DIRECTORY : attributes.isSymbolicLink() ? TYPE_SYMLINK : TYPE_REGULAR;
        return new FileAttributes(attributes.getSize(), type, attributes.getPermissions());
    }

    @Implementation
    protected void listDir(String dir, IListDirCallback callback) {
        request(() -> {
            List<DirEntry> entries = new ArrayList<>();
            for (SftpClient.DirEntry entry : client.readDir(dir)) {
                entries.add(new DirEntry(entry.getFilename(), entry.getLongFilename(), attributes(entry.getAttributes())));
            }
            NativeLoop.post(() -> callback.onSuccess(entries.toArray(new DirEntry[0])));
        }, callback::onError);
    }

    @Implementation
    protected void stat(String filename, IStatCallback callback) {
        request(() -> {
            FileAttributes result = attributes(client.stat(filename));
            NativeLoop.post(() -> callback.onSuccess(result));
        }, callback::onError);
    }

    @Implementation
    protected void lstat(String filename, IStatCallback callback) {
        request(() -> {
            FileAttributes result = attributes(client.lstat(filename));
            NativeLoop.post(() -> callback.onSuccess(result));
        }, callback::onError);
    }

    @Implementation
    protected void readLink(String filename, IReadLinkCallback callback) {
        request(() -> {
            String path = client.readLink(filename);
            NativeLoop.post(() -> callback.onSuccess(path));
        }, callback::onError);
    }

    @Implementation
    protected void realPath(String filename, IReadLinkCallback callback) {
        request(() -> {
            String path = client.canonicalPath(filename);
            NativeLoop.post(() -> callback.onSuccess(path));
        }, callback::onError);
    }

    @Implementation
    protected void chmod(String filename, int permissions, IGeneralCallback callback) {
        general(() -> client.setStat(filename, new SftpClient.Attributes().perms(permissions)), callback);
    }

    @Implementation
    protected void rename(String oldpath, String newpath, IGeneralCallback callback) {
        general(() -> client.rename(oldpath, newpath), callback);
    }

    @Implementation
    protected void symlink(String targetPath, String linkPath, int flags, IGeneralCallback callback) {
        general(() -> client.symLink(linkPath, targetPath), callback);
    }

    @Implementation
    protected void removeFile(String filename, IGeneralCallback callback) {
        general(() -> client.remove(filename), callback);
    }

    @Implementation
    protected void removeDir(String dir, IGeneralCallback callback) {
        general(() -> client.rmdir(dir), callback);
    }

    @Implementation
    protected void makeDir(String dir, int permissions, IGeneralCallback callback) {
        general(() -> {
            client.mkdir(dir);
            client.setStat(dir, new SftpClient.Attributes().perms(permissions));
        }, callback);
    }

    @Implementation
    protected void close(IGeneralCallback callback) {
        general(client::close, callback);
    }

    @Implementation
    protected void dispose() {
        NativeLoop.work(() -> {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed with its session
            }
        });
    }

    @Implementation
    protected IFileStreamController getFileReader(String filename, IReadFileCallback callback) {
        return new FileStream(filename, false, 0) {
            private long size = -1;

            @Override
            boolean step() throws IOException {
                if (size < 0) {
                    size = client.stat(filename).getSize();
                }
                byte[] buffer = new byte[PART_SIZE];
                int read = offset < size ? client.read(handle(), offset, buffer, 0, buffer.length) : -1;
                byte[] data = read > 0 ? Arrays.copyOf(buffer, read) : new byte[0];
                offset += data.length;
                boolean last = read <= 0 || offset >= size;
                NativeLoop.post(() -> callback.onFilePart(new FilePart(data, last)));
                if (last) {
                    NativeLoop.post(callback::onSuccess);
                }
                return last;
            }

            @Override
            void onError(int errorCode) {
                callback.onError(errorCode);
            }

            @Override
            void onClose() {
                callback.onClose();
            }
        };
    }

    /**
     * Writes the parts that the callback hands out; an empty part that is not the last one means
     * that none is ready yet, and writing goes on at the next start.
     */
    @Implementation
    protected IFileStreamController getFileWriter(String filename, int flags, IWriteFileCallback callback) {
        return new FileStream(filename, true, flags) {
            @Override
            boolean step() throws IOException {
                FilePart part = callback.onNextPart();
                if (part == null || (!part.isLastPart() && part.getData().length == 0)) {
                    suspend();
                    return false;
                }
                client.write(handle(), offset, part.getData());
                offset += part.getData().length;
                if (part.isLastPart()) {
                    callback.onSuccess();
                    return true;
                }
                callback.onFilePartDone();
                return false;
            }

            @Override
            void onError(int errorCode) {
                callback.onError(errorCode);
            }

            @Override
            void onClose() {
                callback.onClose();
            }
        };
    }

    /**
     * One file being read or written. Steps run one after another on the event loop while the
     * stream is started; the file closes after the last step, on an error, or on close.
     */
    private abstract class FileStream implements IFileStreamController {
        private final String filename;
        private final boolean write;
        /** Permissions of a written file. */
        private final int permissions;
        private SftpClient.CloseableHandle handle;
        private boolean running;
        private boolean suspended = true;
        private boolean closed;
        long offset;

        FileStream(String filename, boolean write, int permissions) {
            this.filename = filename;
            this.write = write;
            this.permissions = permissions;
        }

        abstract boolean step() throws IOException;

        abstract void onError(int errorCode);

        abstract void onClose();

        SftpClient.CloseableHandle handle() throws IOException {
            if (handle == null) {
                handle = !write ? client.open(filename, SftpClient.OpenMode.Read)
                        : client.open(filename, SftpClient.OpenMode.Write, SftpClient.OpenMode.Create,
                        SftpClient.OpenMode.Truncate);
            }
            return handle;
        }

        @Override
        public synchronized void start() {
            suspended = false;
            if (!running && !closed) {
                running = true;
                NativeLoop.post(this::run);
            }
        }

        private void run() {
            synchronized (this) {
                if (suspended || closed) {
                    running = false;
                    return;
                }
            }
            try {
                if (step()) {
                    close();
                    return;
                }
            } catch (IOException e) {
                onError(errorCode(e));
                close();
                return;
            }
            NativeLoop.post(this::run);
        }

        @Override
        public synchronized void suspend() {
            suspended = true;
        }

        @Override
        public void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
            }
            NativeLoop.post(() -> {
                try {
                    if (handle != null) {
                        handle.close();
                        if (write && permissions != 0) {
                            client.setStat(filename, new SftpClient.Attributes().perms(permissions));
                        }
                    }
                } catch (IOException ignored) {
                    // the channel is gone, and the file with it
                }
                onClose();
            });
        }

        @Override
        public void dispose() {
            close();
        }
    }
}
