/*
 * Builds a sorted, shared list of completion Words from all stored snippets, and rebuilds it from
 * the database on every getCandidates call.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.SnippetItem;

import app.completion.CandidateSource;
import app.completion.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class SnippetCompletion implements CandidateSource {

    private static SnippetCompletion instance;
    private List<Word> items;
    private Comparator<Word> comparator;
    private Pattern wordPattern = Pattern.compile("\\w+\\s+");

    private SnippetCompletion() {
        comparator = (word, word1) -> word.toString().compareTo(word1.toString());
        items = new CopyOnWriteArrayList<>();
        reload();
    }

    public static SnippetCompletion getInstance() {
        if (instance == null) {
            instance = new SnippetCompletion();
        }
        return instance;
    }

    /**
     * Replaces the list contents on each call. Each snippet yields its script, with 100 as the
     * second Word argument, and its title, with 200 plus the snippet id. Each is followed by the
     * words wordPattern finds in it, and the result is sorted by String.compareTo.
     */
    public void reload() {
        List<SnippetItem> list = AdapterRegistry.getInstance().getSnippetDBAdapter().getAllSnippetItems();
        List<Word> localItems = new ArrayList<>();

        for (SnippetItem item : list) {
            Word word = new Word(item.getScript(), 100);
            localItems.add(word);
            localItems.addAll(word.findWords(wordPattern));

            Word title = new Word(item.getTitle(), 200, item.getId());
            localItems.add(title);
            localItems.addAll(title.findWords(wordPattern));
        }

        Collections.sort(localItems, comparator);

        items.clear();
        items.addAll(localItems);

    }

    @Override
    public List<Word> getCandidates() {
        // Reloads first, so each call queries the snippet store and reflects any edits since the
        // last call.
        reload();
        return items;
    }
}
