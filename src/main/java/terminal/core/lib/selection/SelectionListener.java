package terminal.core.lib.selection;

/**
 * Told what a selection does: made or cleared, a drag at the screen edge that should scroll the
 * view by count lines, and a tap that cancels it.
 */
public interface SelectionListener {
    /**
     * SelectionManager passes true when a selection is made and false when it is cleared.
     */
    void onSelectionChanged(boolean changed);

    /**
     * down is true when the drag is on the bottom row and false on the top row.
     */
    void onScroll(int count, boolean down);

    void onCancel();
}
