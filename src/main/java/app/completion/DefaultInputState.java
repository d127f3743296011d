/*
 * Idle state before a word begins: it resets on any control key, accepts every change position as
 * a word end and records nothing. On a non-space char it locates the word start and hands over to
 * the composing state.
 */
package app.completion;

import terminal.screen.TerminalCell;

import java.util.List;

class DefaultInputState extends InputState {
    DefaultInputState(CompletionController controller) {
        super(controller);
    }

    @Override
    void handleKey(int cursorIndex, TerminalCell[] keyEvents) {
        reset();
    }

    @Override
    boolean hasLastChar() {
        return controller.lastChar != null;
    }

    @Override
    boolean hasCandidates() {
        // Requires setCountProvider to have been called before update.
        return controller.countProvider.count() != 0;

    }

    @Override
    CharSequence subsequenceFrom(int cursorIndex, CharSequence composedText) {
        boolean lastCharIsSpace = controller.lastChar.equals(' ');

        // A space does not start a word, so the text is returned whole and the state stays
        // default.
        if (!lastCharIsSpace) {
            // History from a previous word is discarded before the new word start is stored.
            controller.history.clear();
            controller.wordStart = controller.findWordStart(composedText, cursorIndex);
            composedText = composedText.subSequence(controller.wordStart, composedText.length());
            controller.setCurrentState(controller.getComposingState());

        }
        return composedText;
    }

    @Override
    void recordCompletion(List<Word> sortedCandidates, String text) {
        //do nothing
    }

    @Override
    boolean isAtWordEnd(int cursorIndex) {
        return true;
    }

    @Override
    boolean processInput(int cursorIndex, TerminalCell[] keyEvents, CharSequence composedText) {
        return true;
    }

}
