/*
 * Loads one shared list of completion Words from the mikrotik_dictionary raw JSON resource on the
 * first getInstance call, building each Word from an entry's command and rating. getCandidates
 * returns that list.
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

public class MikrotikDictionary implements CandidateSource {

    private static MikrotikDictionary instance;
    private final List<Word> items = new ArrayList<>();

    private MikrotikDictionary() {
        loadItems();
    }

    /**
     * Creates the instance on the first call without locking, so loading runs on that caller's
     * thread.
     */
    static public MikrotikDictionary getInstance() {
        if (instance == null) {
            instance = new MikrotikDictionary();
        }
        return instance;
    }

    private void loadItems() {
        Gson gson = new Gson();
        InputStream inputStream = null;
        try {
            inputStream = TermiusApplication.getInstance().getResources().openRawResource(R.raw.mikrotik_dictionary);

            // If available() reports zero, parsing is skipped; a null or empty parse result also
            // adds nothing.
            if (inputStream != null && inputStream.available() > 0) {
                Type type = new TypeToken<ArrayList<DictionaryItem>>() {
                }.getType();
                List<DictionaryItem> dictionaryItems = gson.fromJson(new InputStreamReader(inputStream), type);
                if (dictionaryItems != null && dictionaryItems.size() > 0) {
                    for (DictionaryItem item : dictionaryItems) {
                        items.add(new Word(item.getCommand(), item.getRating()));
                    }
                }
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Hands back the live internal list, not a copy.
     */
    @Override
    public List<Word> getCandidates() {
        return items;
    }
}
