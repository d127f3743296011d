/*
 * Puts plain snippets before port knocking items and orders each group by title, ignoring case, so
 * "alpha" sorts before "Beta".
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.Comparator;

public class PortKnockingFirstTitleComparator implements Comparator<SnippetItem> {

    @Override
    public int compare(SnippetItem left, SnippetItem right) {
        // port knocking items are ordered after plain snippets
        int sum = 0;
        // sum ends at +1 when only left is port knocking, at -1 when only right is, and at 0 when
        // both or neither are, which falls through to the title comparison.
        if (right instanceof PortKnockingItem) sum--;
        if (left instanceof PortKnockingItem) sum++;
        if (sum != 0) {
            return sum;
        }
        return left.getTitle().compareToIgnoreCase(right.getTitle());
    }
}
