/*
 * Keeps every log line as a level id and text pair. Each line first goes to the optional listener,
 * then into the list, then to Timber. The copy-on-write list lets getText iterate while other
 * threads append.
 */
package app.terminal.session2;

import android.util.Pair;

import java.util.concurrent.CopyOnWriteArrayList;

public class LogCollector {
    protected CopyOnWriteArrayList<Pair<Integer, String>> lines =
            new CopyOnWriteArrayList<Pair<Integer, String>>();

    protected OnLogLineListener listener;

    /**
     * Each line gets a trailing newline; with no lines the result is empty.
     */
    public String getText() {
        StringBuilder builder = new StringBuilder();
        for (Pair<Integer, String> pair : lines) {
            builder.append(pair.second);
            builder.append("\n");
        }
        return builder.toString();
    }

    public void setListener(OnLogLineListener listener) {
        this.listener = listener;
    }

    /**
     * The listener runs on the caller's thread before the line is stored, so a getText call inside
     * the callback does not yet include it.
     */
    public void addLine(int id, String line) {
        Pair<Integer, String> data = new Pair<Integer, String>(id, line);
        if (listener != null) {
            listener.onLogLineReceived(data);
        }
        lines.add(data);
        timber.log.Timber.d("Level: %d; Message: %s", id, line);
    }

    /**
     * Plain messages use level id 0.
     */
    public void addMessage(String line){
        addLine(0, line);
    }

    public static interface OnLogLineListener {
        public void onLogLineReceived(Pair<Integer, String> log);
    }
}
