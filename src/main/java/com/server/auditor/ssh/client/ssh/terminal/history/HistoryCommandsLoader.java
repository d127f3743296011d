/*
 * Turns the provider's history commands into SnippetItems on a background thread, keeping one item
 * per distinct command.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class HistoryCommandsLoader extends BaseHistoryLoader {
    private final TerminalHistoryFragment.HistoryCommandsProvider provider;

    HistoryCommandsLoader(Context context,
                          TerminalHistoryFragment.HistoryCommandsProvider provider) {
        super(context);
        this.provider = provider;
    }

    @Override public List<SnippetItem> loadInBackground() {
        List<SnippetItem> snippets = new ArrayList<>();

        List<String> commands = provider.getHistoryCommands();
        // A null or empty history yields an empty list.
        if (commands == null || commands.isEmpty()) {
            return snippets;
        }

        Set<String> cache = new HashSet<>();
        for (int i = 0; i < commands.size(); ++i) {
            String command = commands.get(i);
            // Only the first occurrence of a command is kept, and its id comes from that index.
            // Example: ["ls", "pwd", "ls"] gives ls id 3 and pwd id 2.
            if (!cache.contains(command)) {
                cache.add(command);
            } else {
                continue;
            }

            String words[] = commands.get(i).split("\\s+");
            String title = command;
            // A whitespace-only command splits into no words, so its title stays the whole
            // command.
            if (words.length > 0) {
                title = words[0];
            }
            // Ids count down from the list size, so earlier commands get larger ids. With three
            // commands, index 0 gets 3 and index 2 gets 1.
            snippets.add(new SnippetItem(title, commands.get(i), commands.size() - i));
        }
        return snippets;
    }
}
