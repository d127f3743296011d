/*
 * Tracks what the user types into a terminal and drives word completion through a small state
 * machine. Callers report keystrokes with onCharTyped or onTextInput, which store the last char
 * and the cursor, then call update, which reads the cells and cursor from the KeyEventSource,
 * rebuilds the text of the current word and hands it to the current InputState. The states share
 * this controller's fields (wordStart, lastChar, composedText, history) and switch among default,
 * composing and finished. The composing path searches CompletionEngine, filters the results and
 * records them in history, and the ControllerCallback hears of each new record and each reset.
 */
package app.completion;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import app.terminal.KeyCode;
import app.terminal.KeyMapper;
import app.terminal.model.OsType;
import terminal.screen.CellUtils;
import terminal.screen.TerminalCell;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class CompletionController implements CompletionView {


    private KeyEventSource keyEventSource;

    private ControllerCallback callback;
    /**
     * Consulted by DefaultInputState.hasCandidates; a count of 0 makes update skip processing, so
     * it must be set before update is called.
     */
    CountProvider countProvider;

    /**
     * All three states are built with this controller and read and write its package-private
     * fields directly; currentState begins as the default state.
     */
    private InputState defaultState = new DefaultInputState(this);
    private InputState composingState = new ComposingInputState(this);
    private InputState finishedState = new FinishedInputState(this);
    private InputState currentState = defaultState;

    /**
     * Cursor position stored by acceptChar, acceptChars and each processing pass; -1 until the
     * first keystroke is reported.
     */
    private AtomicInteger cursorIndex = new AtomicInteger(-1);
    /**
     * Counts consecutive passes in which the cursor appears to have moved back inside the current
     * word; see processInput.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Cell index where the current word begins, or null when no word is being composed;
     * computeCompletions moves it back when a match reaches into earlier text.
     */
    Integer wordStart = null;
    OsType inputMode = OsType.Unknown;
    /**
     * One record per completion pass on the current word, newest last; ComposingInputState pops
     * the last one on backspace and reset clears it.
     */
    LinkedList<CompletionRecord> history = new LinkedList<>();
    /**
     * Word text as of the previous pass; findPrefixIndex compares it with the new text to find
     * where the latest char landed.
     */
    CharSequence composedText = "";
    /**
     * Last typed char; null means there is nothing new to process, which stops update until
     * another char arrives.
     */
    Character lastChar = null;

    public void setInputMode(OsType shell) {
        inputMode = shell;
    }

    public interface CountProvider {
        int count();
    }

    public interface ControllerCallback {
        void onReset();

        void onRecorded(CompletionRecord latest);
    }


    /**
     * Runs one completion pass: control keys go to the state's handleKey, otherwise the current
     * word is rebuilt from the cells and, when the latest char sits at the word's end, passed to
     * the state for searching; the word text is then saved for the next comparison.
     */
    private void processInput() {
        int cursorIndex = keyEventSource.getCursorPosition();
        TerminalCell[] keyEvents = keyEventSource.getKeyEvents();

        // Control chars such as backspace are handled by the state rather than treated as part of
        // a word.
        if (Character.isISOControl(lastChar)) {
            currentState.handleKey(cursorIndex, keyEvents);
            return;
        }

        // If the reported cursor is behind the stored one while still past the word start, the
        // first two such passes return early and the third goes on, e.g. stored 9, reported 7,
        // wordStart 4.
        if (this.cursorIndex.get() > cursorIndex && wordStart != null && wordStart < cursorIndex) {
            if (retryCount.incrementAndGet() < 3) {
                return;
            }
        }

        retryCount.set(0);
        setCursorIndex(cursorIndex);


        // With no wordStart this spans from cell 0 to the cursor; once a word is active it starts
        // at wordStart.
        CharSequence composedText = getComposedText(keyEvents);

        int prefixIndex = -1;

        try {
            prefixIndex = findPrefixIndex(composedText);
        } catch (StringIndexOutOfBoundsException e) {
            Crashlytics.logException(e);
        }

        // Only continue when the char at the changed position is the one just typed, so a change
        // that is not the typed char does not start a search.
        if (prefixIndex >= 0 && isLastCharAt(composedText, prefixIndex)) {
            // The default state always answers true; the composing state requires the change to
            // sit on the last char of the word.
            boolean isAtWordEnd = currentState.isAtWordEnd(prefixIndex);
            if (isAtWordEnd) {
                // In the default state this also fixes wordStart and switches currentState to
                // composing, so the processInput call below runs on the composing state.
                CharSequence subsequence = currentState.subsequenceFrom(prefixIndex, composedText);
                // Clearing lastChar marks this keystroke as consumed, so later update calls do
                // nothing until another char is typed.
                lastChar = null;
                if (wordStart != null && wordStart >= 0) {
                    // A false result means the state reset itself; returning skips saving the
                    // composed text.
                    if (!currentState.processInput(cursorIndex, keyEvents, subsequence)) {
                        return;
                    }
                } else {
                    // No word start is set, e.g. when the typed char was a space; the default
                    // state ignores onClear and the composing state resets.
                    currentState.onClear();

                }
            }
        } else {
            currentState.onClear();

        }
        // Rebuilt rather than reusing the local copy because wordStart may have changed during
        // this pass.
        this.composedText = getComposedText(keyEvents);

    }

    /**
     * No state overrides reset, so this clears word tracking, notifies the callback and returns to
     * the default state.
     */
    public void reset() {
        currentState.reset();

    }

    public void clearHistory() {
        history.clear();
    }

    /**
     * Only the finished state acts on this, moving back to composing and notifying a reset; the
     * other states ignore it.
     */
    public void finishInput() {
        currentState.onFinish();
    }

    public InputState getDefaultState() {
        return defaultState;
    }




    void setCurrentState(InputState currentState) {
        this.currentState = currentState;
    }

    InputState getFinishedState() {
        return finishedState;
    }

    InputState getComposingState() {
        return composingState;
    }




    void notifyReset() {
        if (callback != null) {
            callback.onReset();
        }
    }




    public void setKeyEventSource(KeyEventSource keyEventSource) {
        this.keyEventSource = keyEventSource;
    }

    /**
     * True when index is the last position of the word text, which starts at wordStart and ends
     * before the cursor; e.g. wordStart 4, cursor 7 gives index 2.
     */
    boolean isCursorAtEnd(int index) {
        Integer localCursorIndex = cursorIndex != null ? cursorIndex.get() : null;
        return localCursorIndex != null && wordStart != null && index == (localCursorIndex - wordStart - 1);
    }

    /**
     * True when the last char was backspace and the stored cursor is exactly one past index,
     * meaning the cursor moved back by one.
     */
    boolean isBackspace(int index) {
        Integer localCursorIndex = cursorIndex != null ? cursorIndex.get() : null;
        return lastChar.equals(KeyMapper.toChars(KeyCode.Key_BackSpace)[0]) && localCursorIndex != null && localCursorIndex - index == 1;
    }

    void setCursorIndex(int cursorIndex) {
        this.cursorIndex.set(cursorIndex);
    }

    public void setCountProvider(CountProvider countProvider) {
        this.countProvider = countProvider;
    }

    public void setCallback(ControllerCallback callback) {
        this.callback = callback;
    }


    /**
     * A pass runs only while the state reports a nonzero candidate count and an unprocessed last
     * char; synchronized together with onTextInput and onCharTyped, so these three never run at
     * once.
     */
    public synchronized void update() {
        if (currentState.hasCandidates() && currentState.hasLastChar()) {
            processInput();
        }
    }

    /**
     * Scans back from cursorIndex for a space and returns the index after it; with no space, or a
     * space at cursorIndex itself, the result is cursorIndex. E.g. "ls fo" with cursorIndex 4
     * finds the space at 2 and returns 3, while "abc" with 2 returns 2.
     */
    int findWordStart(CharSequence composedText, int cursorIndex) {
        boolean hasSpace = false;
        int wordStartIndex;
        for (wordStartIndex = cursorIndex; wordStartIndex >= 0; wordStartIndex--) {
            if (composedText.charAt(wordStartIndex) == ' ') {
                hasSpace = true;
                break;
            }
        }
        if (hasSpace && (wordStartIndex + 1) <= cursorIndex) {
            wordStartIndex = (wordStartIndex + 1);
        } else {
            wordStartIndex = cursorIndex;
        }
        return wordStartIndex;
    }

    /**
     * Keeps the candidates whose match reaches furthest back into earlier text, widens the search
     * text and wordStart by that much, filters through CompletionEngine and records the result via
     * the current state.
     */
    String computeCompletions(String text, Set<Word> candidates, List<Word> history, TerminalCell[] keyEvents) {

        List<Word> sortedCandidates = new ArrayList<>(candidates.size());

        int offset = 0;

        for (Word word : candidates) {
            // A child word (offset above 0) counts only if its root text before the offset equals
            // the cells before wordStart; root words count as offset 0.
            int index = word.getOffset() > 0 ? findMatchEnd(keyEvents, word) : 0;
            // Words are kept while their match reaches at least as far back as any seen so far, so
            // the outcome depends on set iteration order and a later deeper match leaves earlier
            // kept words in place.
            if (index >= offset) {
                sortedCandidates.add(word);

                if (offset < index) {
                    offset = index;
                }
            }
        }

        // E.g. a child at offset 4 of "git commit" turns text "co" into "git co" and moves
        // wordStart back by 4, lining the search text up with the start of the root text.
        if (offset > 0) {
            text = prependKeyText(keyEvents, text, offset);
            wordStart = wordStart - offset;
        }
        List<Word> finalCandidates = CompletionEngine.getInstance().filterCandidates(sortedCandidates, text, history);

        onCandidates(finalCandidates, text);

        return text;
    }

    /**
     * Inserts the offset cells just before wordStart in front of text, nearest first; indexes
     * below 0 are clamped so cell 0 is reused. E.g. wordStart 4 and offset 4 prepend cells 0 to 3.
     */
    private String prependKeyText(TerminalCell[] keyEvents, String text, int offset) {
        int charIndex = wordStart;

        StringBuilder stringBuilder = new StringBuilder(text);
        for (int i = 0; i < offset; i++) {
            if (--charIndex < 0) {
                charIndex = 0;
            }
            stringBuilder.insert(0, CellUtils.getChar(keyEvents[charIndex]));

        }
        text = stringBuilder.toString();
        return text;
    }

    /**
     * Compares the root text from the word's offset down to its first char against the cells from
     * wordStart backwards; returns the offset on a full match and -1 on a mismatch, a null
     * wordStart or a wordStart past the cells.
     */
    private int findMatchEnd(TerminalCell[] keyEvents, Word word) {
        if (wordStart == null) {
            return -1;
        }
        int cursorIndex = wordStart;
        int wordOffset = word.getOffset();
        String prefix = word.getRoot().toString();
        boolean matches = true;
        // The loop also stops when the cell index drops below 0, and that case still counts as a
        // match.
        while (wordOffset >= 0 && matches && cursorIndex >= 0) {
            char wordChar = prefix.charAt(wordOffset);
            if (cursorIndex >= keyEvents.length) {
                return -1;
            }
            matches = wordChar == CellUtils.getChar(keyEvents[cursorIndex]);
            if (matches) {
                --cursorIndex;
                --wordOffset;
            }
        }
        return matches ? word.getOffset() : -1;
    }

    /**
     * Returns the first index where the new word text differs from the previous one, or -1 when
     * they are equal.
     */
    private int findPrefixIndex(CharSequence composedText) {
        int prefixIndex = StringUtils.indexOfDifference(this.composedText, composedText);
        Integer localCursorIndex = cursorIndex != null ? cursorIndex.get() : null;
        // without a usable prefix, fall back to the char before the cursor when it matches the last typed char
        if ((TextUtils.isEmpty(this.composedText) || prefixIndex == -1 && lastChar != null) && localCursorIndex != null && localCursorIndex >= 0) {
            // E.g. cursor 5 and lastChar 'x' return 4 when the new text has 'x' at 4; a cursor of
            // 0 makes charAt throw, which processInput catches.
            if (localCursorIndex >= 0 && composedText.length() > 0 && localCursorIndex <= composedText.length() && Character.valueOf(composedText.charAt(localCursorIndex - 1)).equals(lastChar)) {
                return localCursorIndex - 1;
            }
        }
        return prefixIndex;
    }


    /**
     * Handles several chars arriving in one call: any control char resets first, then the state
     * records the chars and cursor.
     */
    public synchronized void onTextInput(char[] input, int cursorIndex) {
        currentState.checkControlChars(input);
        currentState.acceptChars(input, cursorIndex);
    }

    public void onCandidates(List<Word> sortedCandidates, String text) {
        currentState.recordCompletion(sortedCandidates, text);
    }


    void notifyHistoryChanged(CompletionRecord completionRecord) {
        if (callback != null) {
            callback.onRecorded(completionRecord);
        }
    }

    /**
     * None of the three states overrides acceptChar, so this stores the char and cursor and
     * returns false.
     */
    public synchronized boolean onCharTyped(char c, int cursorIndex) {
        return currentState.acceptChar(c, cursorIndex);
    }

    boolean isBeyondWordStart(int index) {
        return wordStart != null && index > wordStart;
    }

    /**
     * False for null or empty text, an index past the end, or when no char has been typed.
     */
    boolean isLastCharAt(CharSequence text, int index) {
        if (text == null || text.length() == 0 || text.length() <= index) {
            return false;
        }
        char c = text.charAt(index);

        return lastChar != null && lastChar.equals(c);
    }

    CharSequence getComposedText(TerminalCell[] keyEvents) {
        // collect the chars between the word start and the cursor


        StringBuilder composedText = new StringBuilder();
        if (wordStart == null && cursorIndex == null) {
            return composedText;
        }
        int index = 0;
        Integer localCursorIndex = null;


        // A null or negative wordStart falls back to cell 0, and a cursor at or before that start
        // yields empty text.
        if (wordStart != null && wordStart >= 0) {
            index = wordStart;
        }

        if (cursorIndex != null) {
            localCursorIndex = cursorIndex.get();
        }

        if (localCursorIndex != null && localCursorIndex > index) {


            for (int i = index; i < localCursorIndex; i++) {
                // Indexes beyond the cells are skipped, so the text can be shorter than the cursor
                // minus the start.
                if (keyEvents.length > i) {
                    composedText.append(CellUtils.getChar(keyEvents[i]));
                }
            }

        }
        return composedText;
    }

}
