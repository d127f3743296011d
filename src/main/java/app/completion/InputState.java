/*
 * Base of the completion states, holding the controller whose fields every state reads and writes.
 * Subclasses decide how control keys, word ends, searches and results are handled, while the
 * shared code records typed chars and the cursor, resets on control chars and returns to the
 * default state on reset.
 */
package app.completion;

import terminal.screen.TerminalCell;

import java.util.List;

abstract class InputState {
    CompletionController controller;

    InputState(CompletionController controller) {
        this.controller = controller;
    }

    /**
     * Stores the char and cursor for the next update pass.
     */
    boolean acceptChar(char c, int cursorIndex) {
        controller.lastChar = c;
        controller.setCursorIndex(cursorIndex);
        return false;
    }

    abstract CharSequence subsequenceFrom(int cursorIndex, CharSequence composedText);

    abstract void handleKey(int cursorIndex, TerminalCell[] keyEvents);

    abstract void recordCompletion(List<Word> sortedCandidates, String text);

    abstract boolean isAtWordEnd(int cursorIndex);

    abstract boolean processInput(int cursorIndex, TerminalCell[] keyEvents, CharSequence composedText);

    void acceptChars(char[] input, int cursorIndex) {
        controller.setCursorIndex(cursorIndex);
    }

    void checkControlChars(char[] input) {
        for (char c : input) {
            // Resets once for each control char found, not just once per call.
            if (Character.isISOControl(c)) {
                controller.reset();
            }
        }
    }

    /**
     * Clears the word, its text and history, notifies the callback, then switches to the default
     * state.
     */
    void reset() {
        controller.wordStart = null;
        controller.lastChar = null;
        controller.composedText = "";
        controller.history.clear();
        controller.notifyReset();
        controller.setCurrentState(controller.getDefaultState());
    }

    void onClear() {

    }

    abstract boolean hasLastChar();

    abstract boolean hasCandidates();

    void onFinish() {

    }

}
