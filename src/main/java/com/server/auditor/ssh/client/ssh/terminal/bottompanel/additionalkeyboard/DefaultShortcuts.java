package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

/**
 * The stock shortcut keys. A key is named by the text it shows: a special key ("Esc", "Tab",
 * "Ctrl", "Alt", the arrows, "Home", "End", "PgUp", "PgDn", "Del", "F1" to "F12"), a Ctrl
 * combination written as a caret and a letter ("^C"), or the characters it types.
 */
public final class DefaultShortcuts {

    /** Stored for every user, four keys a group. */
    public static final String[] DEFAULT_SHORTCUTS = {
            "Esc", "Tab", "Ctrl", "Alt",
            "\u2191", "\u2193", "\u2190", "\u2192",
            "Home", "End", "PgUp", "PgDn",
            "|", "/", "-", "~",
            "F1", "F2", "F3", "F4"
    };

    /** Keys only pro users may use; they also lead the stored groups of a pro user. */
    public static final String[] PRO_SHORTCUTS = {
            "^C", "^D", "^Z", "^L",
            "^R", "^A", "^E", "^U"
    };

    /** The rows of keys offered when a group is made. */
    public static final String[] shortcutsRow1 = {"Esc", "Tab", "Ctrl", "Alt"};
    /**
     * The four arrow keys are written as Unicode arrows: up, down, left, right.
     */
    public static final String[] shortcutsRow2 = {"\u2191", "\u2193", "\u2190", "\u2192"};
    /**
     * Del and F5 to F12 are offered in the rows, but they are not among the stock keys.
     */
    public static final String[] shortcutsRow3 = {"Home", "End", "PgUp", "PgDn", "Del"};
    public static final String[] shortcutsRow4 = {
            "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12"};
    /**
     * "\\" is a single backslash key. In the next row, "\"" is a single double-quote key.
     */
    public static final String[] shortcutsRow5 = {"|", "/", "\\", "-", "_", "~", "`"};
    public static final String[] shortcutsRow6 = {":", ";", "'", "\"", ",", ".", "?", "!"};
    public static final String[] shortcutsRow7 = {
            "$", "&", "*", "#", "@", "%", "^", "=", "+", "(", ")", "[", "]", "{", "}", "<", ">"};
    /**
     * The same array as PRO_SHORTCUTS, not a copy, so a change to one shows in both.
     */
    public static final String[] shortcutsRow8 = PRO_SHORTCUTS;

    /** Offered as well when extra shortcuts are turned on in the settings. */
    public static final String[] extraShortcuts = {"^W", "^K", "^X", "^B", "^F", "^N", "^P"};

    /**
     * Only constants; no instances.
     */
    private DefaultShortcuts() {
    }
}
