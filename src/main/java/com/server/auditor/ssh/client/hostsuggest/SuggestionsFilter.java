/*
 * Holds the suggestion rows and narrows them by a typed query into a flat list of headers and
 * items for the adapter. setSources loads the suggestion and recent lists and shows the recent
 * rows at once. Each filter call resets the candidates to the suggestions and adds or removes the
 * ssh, mosh and telnet hint rows. It then keeps the candidates that match every
 * whitespace-separated term and rebuilds the shown list with section headers. While filtering is
 * disabled, the recent rows are shown instead of matches.
 */
package com.server.auditor.ssh.client.hostsuggest;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.suggestion.item.HeaderItem;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItem;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItemFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class SuggestionsFilter {
    /**
     * Shared empty array for an empty query, so getTerms returns an empty array rather than null
     * after such a call.
     */
    private static final String[] EMPTY_TERMS = new String[0];

    private static final SuggestionItem sshItem =
            SuggestionItemFactory.forHint("ssh [user@]host[:port]",
                    R.string.suggestions, "ssh ");

    private static final SuggestionItem moshItem =
            SuggestionItemFactory.forHint("mosh [user@]host[:port]",
                    R.string.suggestions, "mosh ");

    private static final SuggestionItem telnetItem =
            SuggestionItemFactory.forHint("telnet [-l user] host [port]",
                    R.string.suggestions, "telnet ");

    /**
     * False until setEnabled(true); while false, filterCandidates ignores the term and returns the
     * recent rows.
     */
    private boolean enabled;

    private final List<SuggestionItem> filtered = new ArrayList<>();
    private final List<SuggestionItem> suggestions = new ArrayList<>();
    private final List<SuggestionItem> recent = new ArrayList<>();
    /**
     * Working set narrowed term by term; applyTerms refills it from suggestions before each query.
     */
    private final List<SuggestionItem> candidates = new ArrayList<>();

    /**
     * Null until the first filter call, which makes isDetailed false before any query.
     */
    private String[] terms = null;

    private void addToFiltered(SuggestionItem item) {
        // A header starts a new section when the list is empty or the item's color resource
        // differs from the last row's; an item with color resource 0 joins the previous section
        // without a header. Rows with resources A, A, B become header A, item, item, header B,
        // item.
        if (filtered.size() != 0 && (filtered.get(filtered.size() - 1).getColorRes() == item.getColorRes()
                || item.getColorRes() == 0)) {
            /* Use same header for adjacent items which use the same header */
            filtered.add(item);
        } else {
            /* Add header and item since either we start a new section or have no other headers before */
            filtered.add(new HeaderItem(item.getColorRes(), null));
            filtered.add(item);
        }
    }

    public SuggestionItem getItem(int position) {
        return filtered.get(position);
    }

    public int getCount() {
        return filtered.size();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    void setSources(List<SuggestionItem> suggestions, List<SuggestionItem> recent) {
        this.suggestions.clear();
        this.suggestions.addAll(suggestions);
        this.recent.clear();
        this.recent.addAll(recent);

        // Shows the recent rows until the first filter call replaces them.
        filtered.clear();
        for (SuggestionItem item : this.recent) {
            addToFiltered(item);
        }
    }

    private Collection<SuggestionItem> filterCandidates(String term) {
        List<SuggestionItem> matching;

        if (!isEnabled()) {
            candidates.clear();
            candidates.addAll(recent);
        } else {
            // Keeps only the current candidates that match this term, so successive calls
            // intersect: for the query "ssh prod" a row must match both "ssh" and "prod".
            matching = new ArrayList<>();
            for (SuggestionItem item : candidates) {
                if (item.matches(term)) {
                    matching.add(item);
                }
            }
            candidates.clear();
            candidates.addAll(matching);
        }

        // Returns the live candidates list, which the next applyTerms clears; filter copies it
        // into its own result first.
        return candidates;
    }

    public List<SuggestionItem> getFiltered() {
        return filtered;
    }

    void addSource(SuggestionItem item) {
        // Added to both lists so the item can appear whether filtering is enabled or not.
        suggestions.add(item);
        recent.add(item);
    }

    public final void filter(String query) {
        Collection<SuggestionItem> result = new ArrayList<>();

        // Lower-cased with a fixed locale so matching does not depend on the device language.
        query = query.toLowerCase(Locale.ENGLISH);

        if (query.isEmpty()) {
            applyTerms(EMPTY_TERMS);

            result.addAll(filterCandidates(""));
        } else {
            String[] terms = query.split("\\s+");

            applyTerms(terms);

            Collection<SuggestionItem> matched = new ArrayList<>();
            // Each call narrows the same candidates list, so after the loop matched holds the rows
            // that passed every term.
            for (String term : terms) {
                matched = filterCandidates(term);
            }
            result.addAll(matched);
        }

        rebuildFiltered(result);
    }

    private void applyTerms(String[] terms) {
        // Must run before the candidates are refilled, so the hint rows added or removed here are
        // part of the new candidates.
        updateProtocolItems(terms);
        this.terms = terms;
        candidates.clear();
        candidates.addAll(suggestions);
        filtered.clear();
    }

    public String[] getTerms() {
        return terms;
    }

    /** Rows show why they matched (address, group path or tags) once a query has terms. */
    public boolean isDetailed() {
        return terms != null && terms.length > 0;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void rebuildFiltered(Collection<? extends SuggestionItem> items) {
        filtered.clear();
        for (SuggestionItem item : items) {
            addToFiltered(item);
        }
    }

    private void updateProtocolItems(String[] terms) {
        // With no terms all three hints are present; inserting each missing one at index 0 in the
        // order telnet, mosh, ssh leaves them at the top as ssh, mosh, telnet.
        if (terms.length == 0) {
            if (!suggestions.contains(telnetItem)) {
                suggestions.add(0, telnetItem);
            }
            if (!suggestions.contains(moshItem)) {
                suggestions.add(0, moshItem);
            }
            if (!suggestions.contains(sshItem)) {
                suggestions.add(0, sshItem);
            }

            return;
        }

        // A hint is kept only when its command word contains the first term: "sh" keeps ssh and
        // mosh and removes telnet, while a term such as "prod" removes all three.
        if (moshItem.getTitle().split(" ")[0].contains(terms[0])) {
            if (!suggestions.contains(moshItem)) {
                suggestions.add(0, moshItem);
            }
        } else {
            suggestions.remove(moshItem);
        }

        if (telnetItem.getTitle().split(" ")[0].contains(terms[0])) {
            if (!suggestions.contains(telnetItem)) {
                suggestions.add(0, telnetItem);
            }
        } else {
            suggestions.remove(telnetItem);
        }

        if (sshItem.getTitle().split(" ")[0].contains(terms[0])) {
            if (!suggestions.contains(sshItem)) {
                suggestions.add(0, sshItem);
            }
        } else {
            suggestions.remove(sshItem);
        }
    }
}
