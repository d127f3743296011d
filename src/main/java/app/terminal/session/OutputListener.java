/*
 * Single-method callback receiving text; TerminalSession passes it changed window titles.
 */
package app.terminal.session;

public interface OutputListener {
    void onOutput(String text);
}
