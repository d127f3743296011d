/*
 * Drives a fixed three-row TableLayout of completion candidates. attach looks up the rows and
 * picks colors, refresh shows one row per item and hides the rest, and the focus methods move
 * keyboard focus between rows. The item list is held by reference, so refresh shows whatever the
 * caller's list holds at that moment. Clicking a row, directly or through activateFocused, reports
 * its index to the listener. setStyle must precede attach, and attach must precede every method
 * other than the setters and getItem.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import app.completion.Word;

import java.util.List;

public class CompletionTable {

    private List<Word> items;
    private TableLayout table;
    private TableRow[] rows;
    private TextView[] rowTexts;
    private int prefixLength = 0;
    private String style = "Material Light";
    /**
     * Both colors are resolved in attach and stay zero until then.
     */
    private int textColor = 0;
    private int highlightColor = 0;

    private OnRowClickListener listener;

    public interface OnRowClickListener {
        void onRowClick(int index);
    }

    public CompletionTable(List<Word> items) {
        this.items = items;
    }

    /**
     * The first prefixLength characters get the highlight color and bold; for example, a prefix of
     * 2 on "ls -la" marks "ls". A prefix longer than the text skips styling. A Word with an id
     * replaces that text with a plain "Snippet:" label, which drops the spans.
     */
    private void bindRow(final int i) {
        Word command = getItem(i);
        Spannable spannable = new SpannableString(command.toString());
        if (spannable.length() >= prefixLength) {
            spannable.setSpan(new ForegroundColorSpan(highlightColor), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        rows[i].setVisibility(View.VISIBLE);
        rowTexts[i].setText(spannable);
        rowTexts[i].setTextColor(textColor);

        if (command.hasWordId()) {
            rowTexts[i].setText(String.format("Snippet: %s", command.toString()));
        }

        // The lambda captures the row index, so the listener receives the table position, not an
        // item identity.
        rows[i].setOnClickListener(view -> {
            if (listener != null) {
                listener.onRowClick(i);
            }
        });
    }

    public void attach(TableLayout tableLayout) {
        // Only the highlight color depends on the style; both branches use the same plain text
        // color.
        if (style.equals("Material Light")) {
            highlightColor = androidx.core.content.ContextCompat.getColor(tableLayout.getContext(),
                    R.color.additional_keyboard_btn_text_color_light);
            textColor = androidx.core.content.ContextCompat.getColor(tableLayout.getContext(),
                    R.color.label_like_hint_text_color);
        } else {
            highlightColor = androidx.core.content.ContextCompat.getColor(tableLayout.getContext(),
                    R.color.additional_keyboard_btn_text_color_dark);
            textColor = androidx.core.content.ContextCompat.getColor(tableLayout.getContext(),
                    R.color.label_like_hint_text_color);
        }

        table = tableLayout;
        rows = new TableRow[3];
        rowTexts = new TextView[3];

        rows[0] = (TableRow) table.findViewById(R.id.row1);
        rows[1] = (TableRow) table.findViewById(R.id.row2);
        rows[2] = (TableRow) table.findViewById(R.id.row3);

        rowTexts[0] = (TextView) table.findViewById(R.id.row1_text1);
        rowTexts[1] = (TextView) table.findViewById(R.id.row2_text1);
        rowTexts[2] = (TextView) table.findViewById(R.id.row3_text1);

        table.requestFocus();
    }

    public boolean hasFocusedChild() {
        return table.getFocusedChild() != null;
    }

    /**
     * With nothing focused, the first row gets focus. Otherwise focus moves to the next focusable
     * view downward, and it stays put when the search finds none.
     */
    public void focusNext() {
        View currentFocused = table.getFocusedChild();
        if (currentFocused == null) {
            View first = table.getChildAt(0);
            first.requestFocus();
        } else {
            View nextFocused = currentFocused.focusSearch(View.FOCUS_DOWN);
            if (nextFocused != null) {
                nextFocused.requestFocus();
            }
        }
    }

    /**
     * Mirrors focusNext upward. With nothing focused, it also starts at the first row, not the
     * last.
     */
    public void focusPrevious() {
        View currentFocused = table.getFocusedChild();
        if (currentFocused == null) {
            View first = table.getChildAt(0);
            first.requestFocus();
        } else {
            View nextFocused = currentFocused.focusSearch(View.FOCUS_UP);
            if (nextFocused != null) {
                nextFocused.requestFocus();
            }
        }
    }

    public void requestTableFocus() {
        table.requestFocus();
    }

    public void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
    }

    /**
     * There must be at most three items, since rows has three slots. Rows past the item count stay
     * hidden.
     */
    public void refresh() {
        for (TableRow row : rows) {
            row.setVisibility(View.GONE);
        }

        for (int i = 0; i < items.size(); i++) {
            bindRow(i);
        }

        if (table.getFocusedChild() != null) {
            table.requestFocus();
        }
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Word getItem(int i) {
        return items.get(i);
    }

    /**
     * Clicks the focused row, which goes through the same listener path as a tap.
     */
    public void activateFocused() {
        View focusedView = table.getFocusedChild();
        if (focusedView != null) {
            focusedView.performClick();
        }
    }

    public void setListener(OnRowClickListener listener) {
        this.listener = listener;
    }
}
