/*
 * Terminal type and grid size for a remote pty; the constructor takes columns before rows.
 */
package com.valmenex.termius.libtermius;

public final class PtyOptions {
    private String term;
    private int columns;
    private int rows;

    public PtyOptions(String term, int columns, int rows) {
        this.term = term;
        this.columns = columns;
        this.rows = rows;
    }
}
