/*
 * Carries out the text-selection actions of a terminal view: copying to the clipboard, web
 * searches through a browser, pasting the clipboard, and typing a string into the terminal one
 * character at a time with random pauses. Copy and both searches always redraw the view and leave
 * copy mode, even when the text is empty. Paste and typeText leave copy mode only when the
 * clipboard holds a clip. Every action ends by notifying the optional ActionCallback.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.menu.selection.SelectionActionListener;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public final class TerminalClipboardController implements SelectionActionListener {

    private TerminalView terminalView;
    private ClipboardManager clipboardManager;
    private Context context;
    private ActionCallback listener;
    /**
     * Replaced on each typeText call; a runnable started earlier keeps running on the handler it
     * was posted to.
     */
    private Runnable pasteRunnable;
    private Handler handler;

    public TerminalClipboardController(Context context, TerminalView terminalView) {
        this.context = context;
        this.terminalView = terminalView;
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Only the first clip item is used, and coerceToText turns non-text items into text. A null or
     * empty clip gives an empty string.
     */
    private CharSequence extractText(ClipData clipData) {
        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            return item.coerceToText(context);
        } else {
            return "";
        }
    }

    /**
     * Optional; notifyActionComplete skips the call when no listener is set.
     */
    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }

    @Override
    public void copyToClipboard(int id, CharSequence text) {
        // Null or empty text writes nothing and shows no toast, but the redraw, notification and
        // copy-mode exit below still run.
        if (!TextUtils.isEmpty(text)) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
            Toast.makeText(context, context.getString(R.string.copy_finished), Toast.LENGTH_LONG).show();
        }
        terminalView.postInvalidate();
        notifyActionComplete();
        terminalView.setCopyMode(false);
    }

    @Override
    public void searchGoogle(int itemId, String text) {
        if (!TextUtils.isEmpty(text)) {
            // The selected text is substituted into the search link string resource to form the
            // URL.
            String queryUrl = context.getString(R.string.google_search_link, text);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(queryUrl));

            // When no activity can handle the URL, it is shown in a dialog instead.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage(queryUrl)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
        terminalView.postInvalidate();
        notifyActionComplete();
        terminalView.setCopyMode(false);
    }

    @Override
    public void searchServerFault(int itemId, String text) {
        // Follows the same flow as searchGoogle, using the Server Fault link resource.
        if (!TextUtils.isEmpty(text)) {
            String queryUrl = context.getString(R.string.serverfault_search_link, text);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(queryUrl));

            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage(queryUrl)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
        terminalView.postInvalidate();
        notifyActionComplete();
        terminalView.setCopyMode(false);
    }

    @Override
    public void pasteFromClipboard() {
        // Without a primary clip nothing is sent and copy mode is left unchanged, but the listener
        // is still notified.
        if (clipboardManager.hasPrimaryClip()) {
            String text = extractText(clipboardManager.getPrimaryClip()).toString();
            terminalView.setCopyMode(false);
            terminalView.sendText(text);
        }
        notifyActionComplete();
    }

    public void typeText(final String text) {
        // Typing starts only when the clipboard holds a clip, yet it types the text argument, not
        // the clipboard contents.
        if (clipboardManager.hasPrimaryClip()) {
            terminalView.setCopyMode(false);
            // Shared across runs of the runnable; it holds the index of the next character to
            // send.
            final AtomicInteger currentIndex = new AtomicInteger();
            // A Handler built this way binds to the calling thread's Looper, so typeText must be
            // called on a thread that has one, such as the main thread.
            handler = new Handler();
            final Random random = new Random();
            pasteRunnable = new Runnable() {
                @Override
                public void run() {
                    // Guards the empty string, where the first run returns at once.
                    if (currentIndex.get() >= text.length()) {
                        return;
                    }
                    // The first get is evaluated before incrementAndGet, so each run sends one
                    // UTF-16 char: for "ls" the first run sends "l" and moves the index to 1, and
                    // the second sends "s" and moves it to 2.
                    terminalView.sendText(text.substring(currentIndex.get(), currentIndex.incrementAndGet()));
                    if (currentIndex.get() < text.length()) {
                        // Re-posts itself after 1 to 100 ms until the last character is sent;
                        // after that nothing reschedules it.
                        handler.postDelayed(this, random.nextInt(100) + 1);
                    }
                }
            };
            // The first character goes out 10 ms after the call.
            handler.postDelayed(pasteRunnable, 10);
        }
        // Called right away, before the delayed typing has finished.
        notifyActionComplete();
    }

    private void notifyActionComplete() {
        if (listener != null) {
            listener.onActionComplete();
        }
    }

    /**
     * Each public action of the controller calls this once, at its end.
     */
    public interface ActionCallback {

        /**
         * Notify that clipboard action complete and UI can proceed with action
         */
        void onActionComplete();
    }
}
