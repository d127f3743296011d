/*
 * Represents a completion word as a CharSequence: either a root holding its own text, count and
 * ids, or a child view into a root's text given by offset and length. findWords makes children
 * that start after each regex match, so completions can begin partway through a longer root, and
 * toString, charAt and subSequence all read through the root. wordId is read from the root while
 * sourceId is the word's own; equals and hashCode combine root text with the view's bounds. count
 * is the ranking score, copied to children and raised by incrementCount.
 */
package app.completion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Word implements CharSequence {
    /**
     * Null for a root word; children resolve text and wordId through the parent chain.
     */
    private Word parent = null;
    private String text;
    /**
     * Start of this word within the root text; 0 for roots.
     */
    private int offset = 0;
    private int length;
    private Long sourceId = null;
    private Long wordId = null;
    private int count;

    /**
     * Orders by count, highest first; equal counts compare as 0.
     */
    static Comparator<Word> wordComparator() {
        return new Comparator<Word>() {
            @Override
            public int compare(Word o1, Word o2) {
                int returnVal = 0;
                if (o1 == o2) return 0;
                returnVal = Integer.valueOf(o1.getCount()).compareTo(o2.getCount());
                if (returnVal == 0) {
                    returnVal = o2.toString().compareTo(o2.toString());
                } else {
                    returnVal = -returnVal;

                }
                return returnVal;
            }
        };
    }


    public Word(String word, int count) {
        this(null, word, count);
    }

    /**
     * Here id is stored as sourceId, not wordId.
     */
    public Word(Long id, String word, int count) {
        this.sourceId = id;
        this.text = word;
        this.count = count;
        this.offset = 0;
        this.length = text.length();
        this.parent = null;
    }

    /**
     * Sets wordId and leaves sourceId null.
     */
    public Word(String word, int count, Long id) {
        this(word, count);
        this.wordId = id;
    }

    Word(Long sourceId, String word, int count, Long id) {
        this(word, count, id);
        this.sourceId = sourceId;
    }


    /**
     * Child view: count is copied from the parent at creation, while the text, sourceId and wordId
     * fields stay null.
     */
    private Word(Word parent, int offset, int length) {
        this.parent = parent;
        this.offset = offset;
        this.length = length;
        this.count = parent.getCount();
    }

    /**
     * Returns one child per regex match that ends before the end of the trimmed root text, each
     * running from the match end to that end; texts over 1024 chars yield none. E.g. root "git
     * commit" with a pattern matching a space gives the child "commit" at offset 4.
     */
    public List<Word> findWords(Pattern pattern) {
        List<Word> result = new ArrayList<>();
        String text = getRoot().toString().trim();
        // Leading whitespace removed by trim is added back so child offsets index into the
        // untrimmed root text.
        int shift = getRoot().toString().indexOf(text);
        int l = text.length();
        if (l > 1024) {
            return result;
        }
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            if (l > matcher.end()) {
                Word word = new Word(this, shift + matcher.end(), l - matcher.end());
                result.add(word);
            }


        }

        return result;
    }

    /**
     * Uses this word's own text; an exact match counts only when the root has a wordId, e.g. "ls"
     * against "ls" without an id is false.
     */
    boolean matchesPrefix(String text) {
        String rootText = toString();
        return rootText.startsWith(text) && (getWordId() != null || !rootText.equals(text));
    }


    Word getRoot() {
        return this.parent != null ? parent.getRoot() : this;
    }

    int getCount() {
        return this.count;

    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public char charAt(int index) {
        return toString().charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {

        return toString().substring(start, end);
    }

    @Override
    public String toString() {
        // Builds a new substring on each call, so charAt and subSequence allocate too.
        return getRoot().text.substring(offset, offset + length);

    }

    public Long getSourceId() {
        return this.sourceId;
    }

    public Long getWordId() {
        return this.getRoot().wordId;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Word word = (Word) o;

        // Ids must agree when either side has one; text is compared on the root text of each
        // side, so child words from different roots differ.
        if (wordId != null && !wordId.equals(word.wordId)) return false;
        if (word.wordId != null && !word.wordId.equals(wordId)) return false;
        // Offset and length are compared as well, so two views of the same root text are equal
        // only when they cover the same span.
        return offset == word.offset && length == word.length && (getRoot().text != null ? getRoot().text.equals(word.getRoot().text) : word.getRoot().text == null);

    }


    public boolean hasWordId() {
        return getRoot().wordId != null;
    }

    /**
     * Only addUniqueCandidate calls this, on Word objects it created itself.
     */
    void incrementCount() {
        count++;
    }


    @Override
    public int hashCode() {
        // Words hash on their root text, as child words have no text field of their own.
        return getRoot().text != null ? getRoot().text.hashCode() : 0;
    }


}
