/*
 * Exposes the terminal cells and cursor position that CompletionController reads on each update
 * pass.
 */
package app.completion;

import terminal.screen.TerminalCell;

public interface KeyEventSource {


    TerminalCell[] getKeyEvents();

    int getCursorPosition();



}
