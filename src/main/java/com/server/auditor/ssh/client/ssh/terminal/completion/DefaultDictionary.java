/*
 * Lazily builds one shared candidate list from a bundled JSON resource of dictionary entries,
 * turning each entry's command and rating into a Word. The list is filled once, in the private
 * constructor, and getCandidates hands out that same list on every call.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.synchronization.api.models.autocomplete.DictionaryItem;

import app.completion.CandidateSource;
import app.completion.Word;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class DefaultDictionary implements CandidateSource {

    private static DefaultDictionary instance;
    private final List<Word> items = new ArrayList<>();

    private DefaultDictionary() {
        loadItems();
    }

    public static DefaultDictionary getInstance() {
        if (instance == null) {
            instance = new DefaultDictionary();
        }
        return instance;
    }

    private void loadItems() {
        Gson gson = new Gson();
        InputStream is = null;

        try {
            is = TermiusApplication.getInstance().getResources().openRawResource(R.raw.default_dictionary);
            // An empty resource, a null parse result or an empty array leaves the list empty
            // rather than failing.
            if (is != null && is.available() > 0) {
                Type type = new TypeToken<ArrayList<DictionaryItem>>() {}.getType();
                List<DictionaryItem> dictionaryItems = gson.fromJson(new InputStreamReader(is), type);
                if (dictionaryItems != null && dictionaryItems.size() > 0) {
                    for (DictionaryItem item : dictionaryItems) {
                        items.add(new Word(item.getCommand(), item.getRating()));
                    }
                }

            }
        } catch (IOException ex) {
            Crashlytics.logException(ex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }

    }

    /**
     * Returns the internal list itself, so callers see, and can change, the shared instance.
     */
    @Override
    public List<Word> getCandidates() {
        return items;
    }
}
