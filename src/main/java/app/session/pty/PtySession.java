/*
 * Runs a local interpreter binary inside a pseudo-terminal and bridges it to the terminal session
 * API. The constructor prepares an Android Handler and two threads; connect spawns the process,
 * wraps its PTY descriptor in input and output streams, and starts a reader thread, a waiter
 * thread and a 200 ms status timer. The reader copies process output into the stream given to
 * setOutputStream, while write sends user input straight to the PTY. Process exit and end of
 * output are passed through the Handler to disconnect, which tears everything down and is guarded
 * by the connected flag.
 */
package app.session.pty;

import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.transport.local.shell.PtyProcessHelper;
import com.valmenex.terminal.utils.StreamUtils;
import com.valmenex.terminal.utils.logging.ExceptionReporter;

import app.terminal.session2.LogCollector;
import app.terminal.session2.TerminalSession;
import app.terminal.model.OsType;
import app.terminal.model.TerminalType;
import app.terminal.model.TransportType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PtySession extends TerminalSession {

    private InputStream processInput;
    private OutputStream processOutput;
    private FileDescriptor ptyDescriptor;
    private int processId;
    private Timer statusTimer;
    private String interpreterName;
    private Thread outputThread;
    /**
     * Where process output goes; it must be set through setOutputStream before connect, because
     * the reader thread writes to it without a null check.
     */
    private OutputStream userOutputStream = null;
    private Thread waitThread;
    private Handler disconnectHandler;
    private String[] arguments;
    private List<String> environment;
    private StreamReadyListener listener;
    private LogCollector logger;
    /**
     * running gates the reader loop, and connected gates write, resize and disconnect; both are
     * volatile because the reader, waiter and timer threads read them as well as the caller.
     */
    private volatile boolean running;
    private volatile boolean connected;

    /**
     * Called from connect before any thread starts, with the raw stream into the PTY.
     */
    public interface StreamReadyListener {
        void onStreamReady(FileOutputStream outputStream);
    }

    /**
     * environment is kept by reference and connect appends TERM and PATH to it; a null
     * interpreterName or arguments throws NullPointerException here.
     */
    public PtySession(TransportType transportType, String interpreterName, String[] arguments, List<String> environment, StreamReadyListener listener) {
        super(transportType);
        this.statusTimer = new Timer();
        if (interpreterName == null || arguments == null) {
            throw new NullPointerException("Interpreter name or arguments can not be null!");
        }
        this.interpreterName = interpreterName;
        this.arguments = arguments;
        this.environment = environment;
        this.listener = listener;
        this.logger = new LogCollector();
        // new Handler() binds to the Looper of the thread running this constructor, so that thread
        // must have a Looper, and disconnects requested by the worker threads run on it.
        this.makeAnswerThread();
        this.createWaitThread();
    }

    @Override
    public void connect() throws Exception {

        // One-element array used as an out-parameter: createSubprocess stores the child's process
        // id in slot 0.
        int[] processId = new int[1];
        // TERM comes from the terminal type in effect at connect time, and PATH is inherited from
        // this app's own process.
        environment.add("TERM=" + getTerminalSessionType().getValue());
        environment.add("PATH=" + System.getenv("PATH"));
        String[] env = new String[environment.size()];
        env = environment.toArray(env);
        // Only existence is checked; a missing binary is reported through notifyOnFail instead of
        // being thrown.
        if (fileExists(this.interpreterName)) {
            this.ptyDescriptor = PtyProcessHelper.createSubprocess(this.interpreterName
                    , this.arguments, env, processId);
            // Starts with a 40-row, 60-column, 1000x1400-pixel window until resize is called; the
            // argument order matches resizeImpl.
            PtyProcessHelper.setPtyWindowSize(this.ptyDescriptor, 40, 60, 1000, 1400);
            this.processId = processId[0];

            // A non-positive id or a null descriptor means the spawn failed, so nothing is
            // started.
            if (this.processId > 0 && this.ptyDescriptor != null) {
                this.processInput = new FileInputStream(this.ptyDescriptor);
                this.processOutput = new FileOutputStream(this.ptyDescriptor);
                if (listener != null) {
                    listener.onStreamReady((FileOutputStream) processOutput);
                }

                // Order matters: running is set before the reader starts so its loop does not exit
                // at once, and connected is set before the waiter and the notifications so they
                // see a live session.
                startStatusTimer();
                running = true;
                outputThread.start();
                connected = true;
                waitThread.start();

                notifyOnConnected();
                notifyOnMetadata();
            } else {
                notifyOnFail(new IllegalStateException("Process can not be launched, it seems something going bad"));
            }
        } else {
            notifyOnFail(new FileNotFoundException("Binary file is not exist"));
        }
    }

    private void makeAnswerThread() {
        // Whatever message arrives, it calls disconnect; exceptions are printed and sent to
        // Crashlytics instead of reaching the Looper.
        disconnectHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        };
        // processInput is read when the thread runs, which is only after connect has assigned it;
        // an IOException ends the thread once it is reported.
        outputThread = new Thread(() -> {
            try {
                pumpOutput(processInput);
            } catch (IOException e) {
                ExceptionReporter.getDefaultInstance().getReporter().reportException(e);
                e.printStackTrace();
            }
        });
    }

    @Override
    public void disconnect() throws Exception {
        // This check makes repeat calls harmless, for example a waiter message arriving after the
        // reader has already caused a teardown.
        if (isConnected()) {
            // The process group is hung up first, so the shell and its children are signalled
            // before their streams close.
            PtyProcessHelper.hangupProcessGroup(processId);

            if (userOutputStream != null) {
                try {
                    userOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
            running = false;
            outputThread.interrupt();
            StreamUtils.closeStream(processInput);
            StreamUtils.closeStream(processOutput);
            PtyProcessHelper.close(ptyDescriptor);
            waitThread.interrupt();
            connected = false;
            if (statusTimer != null) {
                statusTimer.cancel();
                statusTimer.purge();
                statusTimer = null;
            }
            if (disconnectHandler != null) {
                disconnectHandler.removeCallbacksAndMessages(null);
            }
            // The status timer and the reader loop check these cleared fields to notice that the
            // session is gone.
            processId = 0;
            ptyDescriptor = null;
            notifyOnDisconnected();
        }
    }

    @Override
    protected boolean resizeImpl(int rows, int columns, int widthInPixels, int heightInPixels) {
        // Resizes made while disconnected are dropped, yet true is still returned.
        if (connected) {
            PtyProcessHelper.setPtyWindowSize(ptyDescriptor, rows, columns, widthInPixels, heightInPixels);
        }

        return true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setOutputStream(OutputStream stream) {
        this.userOutputStream = stream;
    }

    @Override
    public void write(byte[] data) {
        // Input sent while disconnected is discarded; a failed write is reported and passed to
        // notifyOnFail but leaves the session connected.
        if (connected) {
            try {
                processOutput.write(data);
                processOutput.flush();
            } catch (IOException e) {
                e.printStackTrace();
                ExceptionReporter.getDefaultInstance().getReporter().reportException(e);
                notifyOnFail(e);
            }
        }
    }

    private void createWaitThread() {
        waitThread = new Thread(() -> {
            // Blocks until the child exits; the message then moves disconnect onto the Handler's
            // thread.
            PtyProcessHelper.waitFor(processId);
            disconnectHandler.sendEmptyMessage(0);
        });
    }

    // Polls the process state and reports a disconnect once the process is gone
    private void startStatusTimer() {
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // disconnect zeroes these fields, so this fires after a teardown: the timer
                // cancels itself and posts a disconnect notice one second later.
                if (processId <= 0 || ptyDescriptor == null) {
                    this.cancel();
                    if (statusTimer != null) {
                        statusTimer.cancel();
                        statusTimer.purge();
                        statusTimer = null;
                    }
                    disconnectHandler.postDelayed(() -> notifyOnDisconnected(), 1000);
                }
            }
        }, 0, 200);
    }

    @Override
    public List<String> getHistoryCommands() {
        // No history is kept; each call returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    public LogCollector getLogger() {
        return logger;
    }

    @Override
    public OsType getOSType() {
        return OsType.Android;
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType type) {

    }

    private boolean fileExists(String path) {
        File file = new File(path);
        // Checks only that the path exists, not that it can be executed.
        return file.exists();
    }

    private void pumpOutput(InputStream stream) throws IOException {
        // 0x8000 bytes is a 32 KiB buffer, reused for every read.
        int BUF_SIZE = 0x8000;
        byte[] buffer = new byte[BUF_SIZE];
        while (running) {
            if (processId <= 0 && ptyDescriptor == null) {
                disconnectHandler.sendEmptyMessage(0);
                break;
            }

            // Blocks until the PTY produces output; -1 marks end of stream and hands disconnect to
            // the Handler, while a 0-byte read is skipped.
            int read = stream.read(buffer, 0, buffer.length);
            if (read < 0) {
                disconnectHandler.sendEmptyMessage(0);
                break;
            } else if (read > 0) {
                userOutputStream.write(buffer, 0, read);
                userOutputStream.flush();
            }
        }
    }

}
