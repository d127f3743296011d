/*
 * Records terminal commands as completion entries in the background, as a Runnable. run() first
 * finds the commands whose models are not already stored and counts how often each one occurs. It
 * hands the new models, without counts, to HistoryCompletion. It then bulk-inserts them with their
 * counts and one shared timestamp. Last, it prunes old rows while the table holds more than 5000
 * entries.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.content.ContentValues;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.models.CompletionDBModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class CompletionSaveTask implements Runnable {

    private CompletionDBAdapter completionDBAdapter;
    private List<String> commands;

    public CompletionSaveTask(List<String> commands) {
        this.commands = commands;
        this.completionDBAdapter = AdapterRegistry.getInstance().getCompletionDBAdapter();
    }

    /**
     * Writes each model's count into its use counter and the shared timestamp, then stores the
     * whole batch with a single bulkInsert. An empty map yields a zero-length array.
     */
    private void saveCounts(Map<CompletionDBModel, Integer> counts, long updated) {
        ContentValues[] contentValues = new ContentValues[counts.size()];
        int cvi = 0;
        for (Map.Entry<CompletionDBModel, Integer> e : counts.entrySet()) {
            CompletionDBModel completion = e.getKey();
            completion.setUseCounter(e.getValue());
            completion.setUpdated(updated);
            contentValues[cvi++] = completion.toContentValues();
        }
        completionDBAdapter.bulkInsert(contentValues);
    }

    private int getItemCount() {
        return completionDBAdapter.getItemCount(null);
    }

    private Map<CompletionDBModel, Integer> countNewCommands() {
        // Stored completions are loaded once into a hash set, so each command costs one lookup;
        // matching depends on CompletionDBModel's equals and hashCode.
        Set<CompletionDBModel> exsistingCompletions = new HashSet<>(completionDBAdapter.getItemList(null));
        Map<CompletionDBModel, Integer> newCompletions = new HashMap<>();
        for (String command : commands) {
            CompletionDBModel completion = new CompletionDBModel(command, 0L);
            // Example: commands ["ls", "ls", "pwd"] with "pwd" already stored produce {ls: 2}.
            if (!exsistingCompletions.contains(completion)) {
                if (newCompletions.containsKey(completion)) {
                    newCompletions.put(completion, newCompletions.get(completion) + 1);
                } else {
                    newCompletions.put(completion, 1);
                }
            }
        }
        return newCompletions;
    }

    @Override public void run() {
        final Map<CompletionDBModel, Integer> newCompletionCommands = countNewCommands();
        // Only the keys are copied, so the reload sees the new models before their counts and
        // timestamps are set.
        List<CompletionDBModel> newModelsWithoutCounts = new ArrayList<>(newCompletionCommands.size());
        newModelsWithoutCounts.addAll(newCompletionCommands.keySet());
        HistoryCompletion.getInstance().reload(newModelsWithoutCounts);
        // Every row in this batch gets the same millisecond timestamp, which trimOldEntries later
        // compares against.
        saveCounts(newCompletionCommands, System.currentTimeMillis());

        trimOldEntries();
    }

    private void trimOldEntries() {
        // While above 5000 rows, drop entries older than 9, 8, ... 1 months; stop after the first pass that removes anything
        for (int i = 9; getItemCount() > 5000 && i >= 1; --i) {
            Calendar calendar = Calendar.getInstance();
            // Adding a negative month count moves the cutoff back from now; the first pass uses
            // nine months before the current time.
            calendar.add(Calendar.MONTH, -i);
            // Locale.ENGLISH keeps the formatted millisecond value in ASCII digits whatever the
            // device locale.
            int removed = completionDBAdapter.remove(String.format(Locale.ENGLISH, "%s < %d",
                    "updated_at", calendar.getTimeInMillis()));
            if (removed > 0) {
                Timber.d("completion removed %d", removed);
                break;
            }
        }
    }
}
