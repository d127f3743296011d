/*
 * Keeps a sorted, shared list of completion Words built from stored command history. Each command
 * adds itself plus the words that wordPattern finds in it.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.CompletionDBModel;

import app.completion.CandidateSource;
import app.completion.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class HistoryCompletion implements CandidateSource {

    private static HistoryCompletion instance;
    private final List<Word> items;
    private Comparator<Word> comparator;
    private Pattern wordPattern = Pattern.compile("\\w+\\s+");

    private HistoryCompletion() {
        comparator = (word, word1) -> word.toString().compareTo(word1.toString());
        items = new CopyOnWriteArrayList<>();

        // Loads every stored completion row on the first getInstance call, then clears the fetched
        // list once it has been merged.
        List<CompletionDBModel> model = AdapterRegistry.getInstance().getCompletionDBAdapter().getItemList(null);
        reload(model);
        model.clear();
    }

    public static HistoryCompletion getInstance() {
        if (instance == null) {
            instance = new HistoryCompletion();
        }
        return instance;
    }

    /**
     * Merges into the current items rather than replacing them, so rows passed in twice appear
     * twice. Blank commands are skipped. Sorting uses String.compareTo, so uppercase comes first;
     * for example, "Ls" sorts before "ls".
     */
    public synchronized void reload(List<CompletionDBModel> items) {
        List<Word> localItems = new ArrayList<>();
        localItems.addAll(this.items);

        for (CompletionDBModel item : items) {
            if (TextUtils.isEmpty(item.getCommand())) {
                continue;
            }
            Word word = new Word(item.getId(), item.getCommand(), item.getUseCounter());
            localItems.add(word);
            localItems.addAll(word.findWords(wordPattern));
        }

        Collections.sort(localItems, comparator);

        // The new sorted list is built aside and then copied into the copy-on-write list.
        this.items.clear();
        this.items.addAll(localItems);
    }

    @Override
    public List<Word> getCandidates() {
        return items;
    }
}
