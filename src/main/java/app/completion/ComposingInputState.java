/*
 * Active state while a word is being typed: each pass searches CompletionEngine for the word,
 * records the suggestions in the controller's history and notifies the callback. A pass that
 * yields suggestions moves to the finished state and one without stays composing. Backspace inside
 * the word steps back through history, while any other control key, a zero candidate count or an
 * erased word returns to the default state.
 */
package app.completion;

import terminal.screen.TerminalCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class ComposingInputState extends DefaultInputState {
    ComposingInputState(CompletionController controller) {
        super(controller);
    }

    @Override
    void recordCompletion(List<Word> sortedCandidates, String text) {
        // The record keeps wordStart as it stands after computeCompletions, which may have moved
        // it back.
        CompletionRecord latest = new CompletionRecord(controller.wordStart, text, sortedCandidates);
        controller.history.add(latest);
        if (sortedCandidates.size() > 0) {
            controller.setCurrentState(controller.getFinishedState());
        } else {
            controller.setCurrentState(controller.getComposingState());
        }
        controller.notifyHistoryChanged(latest);
    }

    @Override
    void onClear() {
        reset();
    }

    @Override
    boolean hasCandidates() {
        // A count of 0 notifies a reset and returns to the default state, leaving wordStart and
        // history as they are.
        boolean result = super.hasCandidates();
        if (!result) {
            controller.notifyReset();
            controller.setCurrentState(controller.getDefaultState());
        }
        return result;
    }

    @Override
    void acceptChars(char[] input, int cursorIndex) {
        // With an active word, all chars but the last are appended to composedText and the cursor
        // is set at the last char, so the next pass sees only that char as new; e.g. composedText
        // "gi" and input "tst" at cursor 2 give "gits", cursor 4 and lastChar 't'.
        if (controller.wordStart != null) {
            controller.lastChar = input[input.length - 1];
            controller.composedText = new StringBuilder(controller.composedText).append(String.valueOf(input), 0, input.length - 1).toString();
            controller.setCursorIndex(cursorIndex + input.length - 1);
        } else {
            super.acceptChars(input, cursorIndex);
        }
    }

    @Override
    void handleKey(int cursorIndex, TerminalCell[] keyEvents) {
        boolean isBackSpace = controller.isBackspace(cursorIndex);
        boolean dataForCurrentWord = controller.isBeyondWordStart(cursorIndex);

        // Backspace after wordStart drops the newest history record and reports the one before it
        // with the current wordStart; if history runs out, or the key is anything else, the state
        // resets.
        if (isBackSpace && dataForCurrentWord) {
            controller.lastChar = null;
            if (controller.history.size() > 0) {
                controller.history.removeLast();
                if (controller.history.size() > 0) {
                    CompletionRecord record = new CompletionRecord(controller.wordStart, controller.history.getLast().getPrefix(), controller.history.getLast().getCandidates());
                    controller.composedText = controller.getComposedText(keyEvents);
                    controller.notifyHistoryChanged(record);

                } else {
                    reset();
                }
            } else {
                reset();
            }


        } else {
            reset();

        }
    }

    @Override
    boolean isAtWordEnd(int cursorIndex) {
        return controller.isCursorAtEnd(cursorIndex);

    }


    @Override
    boolean processInput(int cursorIndex, TerminalCell[] keyEvents, CharSequence composedText) {
        // Number of cells between wordStart and the cursor; 0 or less means the word was erased,
        // so the state resets and false stops the caller.
        int charsTyped = cursorIndex - controller.wordStart;

        if (charsTyped > 0) {
            String search = composedText.toString();
            timber.log.Timber.d("completion input = %s", search);
            // Flattens every earlier pass's candidates so filterCandidates can push out
            // suggestions already offered.
            List<Word> history = new ArrayList<>(controller.history.size() * 3);

            for (CompletionRecord completionRecord : controller.history) {
                history.addAll(completionRecord.getCandidates());
            }
            Set<Word> candidates;
            candidates = CompletionEngine.getInstance().search(search, controller.inputMode);

            controller.computeCompletions(search, candidates, history, keyEvents);
            return true;
        } else {
            reset();
            return false;

        }
    }

    @Override
    CharSequence subsequenceFrom(int cursorIndex, CharSequence composedText) {
        // In this state the composed text already starts at wordStart, so it is used whole.
        return composedText;
    }

}
