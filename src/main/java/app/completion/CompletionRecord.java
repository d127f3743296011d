/*
 * Snapshot of one completion pass: the word start at that time, the searched text and the
 * suggestions offered. selection stays null until a caller sets it.
 */
package app.completion;

import java.util.List;

public class CompletionRecord {
    private Integer selection = null;
    private Integer position;
    private String prefix;
    private List<Word> candidates;

    CompletionRecord(Integer position, String prefix, List<Word> candidates) {
        this.position = position;
        this.prefix = prefix;
        this.candidates = candidates;
    }

    public void setSelection(Integer selection) {
        this.selection = selection;
    }

    public Integer getSelection() {
        return selection;
    }

    public String getPrefix() {
        return prefix;
    }

    public Integer getPosition() {
        return position;
    }

    public List<Word> getCandidates() {
        return candidates;
    }

    }
