/*
 * Joins a transport to a terminal emulator through a pipe: the transport writes its output into
 * the pipe, and a parser thread decodes it with the session charset, feeds it to the emulator, and
 * then tells the screen, the completion controller and the output listener. User input (text,
 * single chars, control and escape keys, special keys) first goes through the optional completion
 * controller, which may consume a typed char. It is then encoded and written to the transport on a
 * separate Looper thread, in the order it was posted. Both threads start on the transport's first
 * connect callback and are stopped in disconnect processing. A resize changes the emulator buffer
 * at once and sends the new size to the transport on the writer thread.
 */
package app.terminal.session;

import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.ssh.terminal.TerminalFragment;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.valmenex.terminal.utils.logging.ExceptionReporter;

import app.completion.CompletionController;
import app.completion.KeyEventSource;
import app.terminal.emulator.EmulatorFactory;
import app.terminal.emulator.SizeListener;
import app.terminal.emulator.TerminalEmulator;
import app.terminal.listener.TerminalListener;
import app.terminal.model.OsType;
import app.terminal.model.TerminalType;
import app.terminal.model.TransportType;
import app.terminal.session.base.BaseSession;
import terminal.screen.TerminalCell;
import terminal.screen.TextProcessor;
import app.terminal.EmulatorCallback;
import app.terminal.KeyCode;
import app.terminal.ExtraKeyEvent;
import app.terminal.KeyMapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Terminal session that parses the transport output into a terminal emulator
 */
public final class TerminalSession extends BaseSession<app.terminal.session2.TerminalSession> {
    private int widthPixels;
    private int heightPixels;

    /**
     * Set at construction and after every parsed chunk; the same AtomicLong is handed out by
     * getLastActivityNanos, so readers see updates from the parser thread.
     */
    private AtomicLong lastActivityNanos;

    /**
     * Both worker threads are built when the object is created and only started in onConnected; a
     * Java Thread can run once, so a session cannot restart them after disconnect.
     */
    private ReadLoop readLoop = new ReadLoop();
    private Thread readerThread = new Thread(readLoop);
    private WriterThread writerThread = new WriterThread();
    /**
     * Only stored and returned here; nothing in this class acts on it.
     */
    private boolean paused = false;

    private InputStreamReader inputReader = null;

    private OutputListener outputListener;
    private TerminalEmulator emulator;
    private TextProcessor textProcessor;

    private SizeListener resizeListener;
    private CompletionController completionHandler;
    private KeyEventSource completionContext;

    /**
     * Used both to decode transport output in the constructor and to encode outgoing text in
     * sendChars.
     */
    private String charsetName = "UTF-8";
    private int scrollbackSize;

    /**
     * Registered on the transport in setup; it relays transport state changes to the base class
     * notify methods, which post them to the connect thread.
     */
    private TerminalListener transportListener = new TerminalListener() {
        @Override
        public void onMetaData() {
            notifyOnMetadataUpdate();
        }

        @Override
        public void onConnected() {
            // Sends the emulator's rows and columns and the stored pixel size to the transport
            // before any output is parsed or input written.
            onConnectProcessingSuccessful();

            // Checking for NEW means a repeated onConnected call does not start a thread a second
            // time, which would throw IllegalThreadStateException.
            if (writerThread.getState() == Thread.State.NEW) {
                writerThread.start();
            }
            if (readerThread.getState() == Thread.State.NEW) {
                readerThread.start();
            }
            notifyOnConnect();
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnect();
        }

        @Override
        public void onFail(Exception ex) {
            getSessionLogger().addMessage(ex.getMessage());
            notifyFailed(ex);
        }

        @Override
        public void onPause() {
            notifyOnPause();
        }

        @Override
        public void onResume() {
            notifyOnResume();
        }
    };

    /**
     * Bytes produced by the emulator go straight to the transport on whichever thread the emulator
     * is running on, not through the writer thread.
     */
    private EmulatorCallback transportCallback = new EmulatorCallback() {
        @Override
        public void sendBytes(byte[] bytes) {
            mTransport.write(bytes);
        }

        @Override
        public void onSizeChanged(int width, int height) {
            // Null until setResizeListener is called, in which case size changes are not reported.
            if (null != resizeListener) {
                resizeListener.onSizeChanged(width, height);
            }
        }
    };

    /**
     * Read/parse loop for terminal output
     */
    class ReadLoop implements Runnable {
        /**
         * Volatile so the false value written during disconnect on another thread is seen here;
         * the loop checks it only between reads.
         */
        volatile boolean running;

        /**
         * Starts at 0, so the first chunk always passes the one-second check.
         */
        long lastRefreshMillis = 0;

        public void run() {
            Thread.currentThread().setName("Parser Thread");
            // Holds up to 65536 decoded chars per read; only the first count returned by read is
            // used each time.
            final char[] buffer = new char[64 * 1024];
            running = true;

            try {
                while (running && !Thread.currentThread().isInterrupted()) {
                    final int bytesRead = inputReader.read(buffer);
                    // End of stream ends the thread quietly, with no logging.
                    if (-1 == bytesRead) {
                        return;
                    }

                    String chunk = new String(buffer, 0, bytesRead);
                    textProcessor.process(chunk);
                    // Throttles the screen-content event to at most one per second: chunks at T,
                    // T+400 ms and T+1200 ms post at T, skip at T+400 and post again at T+1200.
                    if ((System.currentTimeMillis() - lastRefreshMillis) >= 1000L) {
                        lastRefreshMillis = System.currentTimeMillis();
                        if (TermiusStorage.getInstance().isScreenContentUpdateEnabled()) {
                            EventBusHolder.getEventBus().post(new TerminalFragment.ScreenContentEvent(emulator.getTextContent()));
                        }
                    }

                    // Runs for every chunk, whatever the throttle above decided.
                    emulator.notifyScreenChanged();
                    lastActivityNanos.set(System.nanoTime());

                    if (completionHandler != null) {
                        completionHandler.update();
                    }
                    if (emulator.isTitleChanged()) {
                        // The flag is cleared before notifying, so each title change is reported
                        // once.
                        emulator.setTitleChanged(false);
                        if (outputListener != null) {
                            outputListener.onOutput(emulator.getWindowTitle());
                        }
                    }
                }
            } catch (IOException e) {
                // Any read failure, including the reader being closed or the thread interrupted
                // during disconnect, is logged and ends the parser thread.
                timber.log.Timber.e(e);
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * One background Looper thread; everything posted to it runs one task at a time in post order,
     * so writes and resizes reach the transport in sequence.
     */
    private class WriterThread extends Thread {
        /**
         * Released once run has created the handler; post waits on it so that it never uses a null
         * handler.
         */
        private final CountDownLatch looperReady = new CountDownLatch(1);
        private Handler handler;

        public void post(Runnable runnable) {
            // Posts before the thread has started are dropped; once it has, they wait for its
            // Looper, so text sent right on connect (a startup snippet) is not lost.
            if (getState() != Thread.State.NEW) {
                try {
                    looperReady.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and drops the runnable without
                    // posting it.
                    Thread.currentThread().interrupt();
                    return;
                }
                handler.post(runnable);
            }
        }

        @Override
        public void run() {
            // prepare must come before the Handler is built, because new Handler() binds to the
            // current thread's Looper.
            Looper.prepare();
            handler = new Handler();
            looperReady.countDown();
            Looper.loop();
        }

        /**
         * Looper.myLooper returns the calling thread's Looper, so this must run on the writer
         * thread itself; disconnect does that by posting it.
         */
        public void quit() {
            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
        }
    }

    /**
     * Create terminal session
     *
     * @param columns     - screen width in chars
     * @param rows        - screen height in chars
     * @param width       - screen width in pixels
     * @param height      - screen height in pixels
     * @param transport   - transport for connection
     * @param charsetName - charset of the transport data, UTF-8 if null
     */
    public TerminalSession(int columns, int rows, int width, int height,
                           app.terminal.session2.TerminalSession transport,
                           String charsetName) throws IOException {
        // The base constructor rejects a null transport or one whose session type is not Terminal.
        super(SessionType.Terminal, transport);

        // A null charset keeps the UTF-8 default.
        if (charsetName != null) {
            this.charsetName = charsetName;
        }

        lastActivityNanos = new AtomicLong();

        // The pipe holds 64 KiB; once it is full, the transport's writes into it block until the
        // parser thread reads.
        final int PIPE_DATA_BUFFER_SIZE = 64 * 1024;
        PipedInputStream procToTerminalIn = new PipedInputStream(PIPE_DATA_BUFFER_SIZE);
        PipedOutputStream procToTerminalOut = new PipedOutputStream(procToTerminalIn);

        try {
            inputReader = new InputStreamReader(procToTerminalIn, this.charsetName);
        } catch (UnsupportedEncodingException uee) {
            // An unknown charset name falls back to UTF-8 for decoding, while charsetName keeps
            // the given name.
            inputReader = new InputStreamReader(procToTerminalIn, StandardCharsets.UTF_8);
        }

        // From here on, the transport's output flows into the pipe that inputReader reads.
        transport.setOutputStream(procToTerminalOut);
        //create emulator
        setup(columns, rows, width, height, transport);

        lastActivityNanos.set(System.nanoTime());
    }

    public OsType getOSType() {
        return mTransport.getOSType();
    }

    @Override
    protected void onConnectProcessingFailed(Exception ex) {
        // Logs the failure message to the transport's logger and then posts onFailed to the state
        // listener.
        getSessionLogger().addMessage(ex.getMessage());
        notifyFailed(ex);
    }

    @Override
    protected void onConnectProcessingSuccessful() {
        mTransport.resize(emulator.getRowCount(), emulator.getColumns(), widthPixels, heightPixels);
    }

    @Override
    protected void onDisconnectProcessingSuccessful() {
        // Stop order: mark the loop to stop, queue the writer's quit behind any writes already
        // posted, interrupt the parser, wait for the writer to finish, then close the reader.
        readLoop.running = false;
        // If the session never connected, the writer never started: post drops the quit and join
        // returns at once.
        writerThread.post(() -> writerThread.quit());

        try {
            readerThread.interrupt();
            writerThread.join();
            inputReader.close();
        } catch (InterruptedException e) {
            Crashlytics.logException(e);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    private KeyEventSource createCompletionContext() {
        return new KeyEventSource() {
            @Override
            public TerminalCell[] getKeyEvents() {
                // Gives the completion controller the emulator's current line cells.
                return emulator.getCurrentLine();
            }

            @Override
            public int getCursorPosition() {
                // Linear cursor index row * width + column; for example, row 2, column 5 and width
                // 80 give 165.
                int width = emulator.getBuffer().getWidth();
                return emulator.getCursorRow() * width + emulator.getCursorColumn();
            }
        };
    }

    public int getScrollbackSize() {
        return scrollbackSize;
    }

    public AtomicLong getLastActivityNanos() {
        return lastActivityNanos;
    }

    public TerminalEmulator getEmulator() {
        return emulator;
    }

    public final TerminalType getSessionType() {
        return mTransport.getTerminalSessionType();
    }

    public TransportType getTransportType() {
        return mTransport.getTransportType();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    private void setup(int columns, int rows, int width, int height,
                       app.terminal.session2.TerminalSession transport) {
        this.widthPixels = width;
        this.heightPixels = height;

        // The emulator kind comes from the transport's terminal session type value.
        emulator = EmulatorFactory.create(transport.getTerminalSessionType().getValue(), columns, rows);
        emulator.setCallback(transportCallback);
        mTransport = transport;
        mTransport.setOnTransportStateChangedListener(transportListener);

        textProcessor = new TextProcessor(emulator);
        // Created here but only given to a controller in setCompletionHandler.
        completionContext = createCompletionContext();
    }

    public boolean resize(int columns, int rows, int width, int height) {
        // A width or height of -1 or a missing transport means no resize; the method returns
        // false.
        if (width == -1 || height == -1 || mTransport == null) {
            return false;
        }

        int oldRows = emulator.getRowCount();
        int oldColumns = emulator.getColumns();

        int oldWidth = mTransport.getWidth();
        int oldHeight = mTransport.getHeight();

        // Returns true only when a compared dimension or the pixel size differs; otherwise nothing
        // changes.
        if (oldRows != columns || oldColumns != rows || width != oldWidth || height != oldHeight) {
            // The emulator buffer changes at once on the calling thread, while the transport
            // resize waits its turn on the writer thread; before connection that post is dropped,
            // and onConnectProcessingSuccessful later sends the emulator size with the pixel size
            // given at construction.
            emulator.resizeBuffer(columns, rows);
            writerThread.post(() -> ((app.terminal.session2.TerminalSession) mTransport)
                    .resize(columns, rows, width, height));
            return true;
        }

        return false;
    }


    public CompletionController getCompletionHandler() {
        return completionHandler;
    }

    public List<String> getHistoryCommands() {
        return ((app.terminal.session2.TerminalSession)mTransport).getHistoryCommands();
    }

    /**
     * Send text to the session
     */
    public void sendText(String text) {
        // Nothing is sent while the transport is disconnected.
        if (mTransport.isConnected()) {
            sendChars(text.toCharArray());
        }
    }

    /**
     * Send char to the session
     *
     * @param ch - input char
     */
    public void sendChar(char ch) {
        // sendChars does the connection check.
        sendChars(new char[]{ch});
    }

    public void sendChars(char[] charsInput) {
        if (mTransport.isConnected()) {
            final String text = new String(charsInput);

            if (completionHandler != null) {

                // A single char goes to onCharTyped; a true result means the controller consumed
                // it, and it is not sent.
                if (charsInput.length == 1) {
                    int width = emulator.getColumns();
                    if (completionHandler.onCharTyped(charsInput[0],
                            emulator.getCursorRow() * width + emulator.getCursorColumn())) {
                        return;
                    }
                } else {
                    int width = emulator.getBuffer().getWidth();
                    completionHandler.onTextInput(charsInput,
                            emulator.getCursorRow() * width + emulator.getCursorColumn());
                }
            }

            // Encoding and writing happen on the writer thread, so the calling thread does not
            // block on the transport.
            writerThread.post(() -> {
                try {
                    mTransport.write(text.getBytes(charsetName));
                } catch (UnsupportedEncodingException e) {
                    // Text that cannot be encoded with charsetName is reported and not sent.
                    ExceptionReporter.getDefaultInstance().getReporter().reportException(e);
                }
            });
        }
    }

    /**
     * Send key to terminal
     *
     * @param key    - input key
     * @param ctrl   - if ctrl key pressed
     * @param escape - if escape key used
     */
    public void sendKey(char key, boolean ctrl, boolean escape) {
        char[] charsInput = new char[]{key};

        if (ctrl) {
            // Control takes effect first, then escape puts ESC (0x1B) in front of the result.
            charsInput[0] = KeyMapper.toControlChar(key);
        }

        if (escape) {
            charsInput = new char[]{'\033', charsInput[0]};
        }
        // Each char is sent on its own through sendChar, so for example an escaped 'x' becomes two
        // separate writes, ESC then 'x', and the completion controller sees each one.
        for (char ch : charsInput) {
            sendChar(ch);
        }
    }

    /**
     * Send key to terminal
     *
     * @param key - key code to send
     */
    public void sendSpecialKey(KeyCode key) {
        if (mTransport.isConnected()) {

            char[] charsInput = KeyMapper.toChars(key);
            // Keys that KeyMapper cannot map to chars are ignored.
            if (charsInput != null) {
                sendChars(charsInput);
            }
        }
    }

    public void handleKeyEvent(ExtraKeyEvent event) {
        // Terminal keys send their text; other keys send either one punctuation char or a control
        // combination; keys and types not listed here are ignored.
        if (event.getType() == ExtraKeyEvent.Type.Terminal_Key) {
            sendText(event.getText());

        } else if (event.getType() == ExtraKeyEvent.Type.Other_Key) {
            ExtraKeyEvent.Key key = event.getKey();
            if (key == ExtraKeyEvent.Key.Tab) {
                sendChar('\t');
            } else if (key == ExtraKeyEvent.Key.Colon) {
                sendChar(':');
            } else if (key == ExtraKeyEvent.Key.Dot) {
                sendChar('.');
            } else if (key == ExtraKeyEvent.Key.Slash) {
                sendChar('/');
            } else if (key == ExtraKeyEvent.Key.Space) {
                sendChar(' ');
            } else if (key == ExtraKeyEvent.Key.Dollar) {
                sendChar('$');
            } else if (key == ExtraKeyEvent.Key.Minus) {
                sendChar('-');
            } else if (key == ExtraKeyEvent.Key.Question) {
                sendChar('?');
            } else if (key == ExtraKeyEvent.Key.CtrlC) {
                sendKey('c', true, false);
            } else if (key == ExtraKeyEvent.Key.CtrlL) {
                sendKey('l', true, false);
            } else if (key == ExtraKeyEvent.Key.CtrlX) {
                sendKey('x', true, false);
            } else if (key == ExtraKeyEvent.Key.CtrlZ) {
                sendKey('z', true, false);
            }
        }
    }

    public void setScrollbackSize(int scrollbackSize) {
        this.scrollbackSize = scrollbackSize;
    }

    /**
     * Sets output listener
     * @param listener output listener
     */
    public void setOutputListener(OutputListener listener) {
        outputListener = listener;
    }

    /**
     * Sets resize listener
     */
    public void setResizeListener(SizeListener listener) {
        resizeListener = listener;
        // The same listener is used by transportCallback.onSizeChanged and is also registered on
        // the emulator.
        emulator.setListener(resizeListener);
    }

    /**
     * Set completion handler
     */
    public void setCompletionHandler(CompletionController completionHandler) {
        // Passing null turns completion off; the parser loop then skips update and sendChars skips
        // the controller.
        this.completionHandler = completionHandler;
        if (this.completionHandler != null) {
            this.completionHandler.setKeyEventSource(completionContext);
        }
    }
}
