package app.terminal;

import java.util.Locale;

/**
 * A key from outside the keyboard (volume keys, shake, fingerprint gestures), named by its action
 * setting. An action naming a key gives an Other_Key event; any other action, "Disabled" among
 * them, gives a Terminal_Key event with no text, which sends nothing.
 */
public class ExtraKeyEvent {
    public enum Type {
        Terminal_Key, Other_Key
    }

    public enum Key {
        Tab, Colon, Dot, Slash, Space, Dollar, Minus, Question, CtrlC, CtrlL, CtrlX, CtrlZ
    }

    private final Type type;
    private final Key key;
    private final String text;

    /** Names match case and punctuation aside: "Ctrl+C" gives CtrlC. */
    public ExtraKeyEvent(String action) {
        Key found = null;
        String name = action == null ? "" : action.replaceAll("[^A-Za-z]", "").toLowerCase(Locale.US);
        for (Key k : Key.values()) {
            if (k.name().toLowerCase(Locale.US).equals(name)) {
                found = k;
            }
        }
        key = found;
        type = found != null ? Type.Other_Key : Type.Terminal_Key;
        text = "";
    }

    public Type getType() {
        return type;
    }

    public Key getKey() {
        return key;
    }

    public String getText() {
        return text;
    }
}
