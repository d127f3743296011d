/*
 * Shows and styles two hint views for a list screen from two inputs: a refreshing flag and the
 * current search query. Callers bind the root with bindViews, optionally set the search hint view
 * and the empty-hint string resource, then call updateVisibility on each change. That call sets
 * the root's visibility, then rewrites both hint texts. A plus sign in the empty hint is drawn as
 * an icon, and the quoted query in the search hint gets its own color over a theme-dependent base
 * color.
 */
package com.server.auditor.ssh.client.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

public class EmptyHintPresenter {
    private View rootView;
    private TextView emptyHintView;
    private TextView searchHintView;

    /**
     * String resource for the empty hint; it must be set to a valid resource before
     * updateVisibility runs with an empty query and a bound empty hint view.
     */
    private int emptyHintTextRes;

    /**
     * The empty hint is rebuilt only when the query is empty, so it keeps its last text while a
     * search is active.
     */
    private void updateHintText(boolean refreshing, String searchQuery){
        if (emptyHintView != null && TextUtils.isEmpty(searchQuery)) {
            String emptyHintText = emptyHintView.getContext().getString(emptyHintTextRes);

            SpannableString string = new SpannableString(emptyHintText);

            // Only the first "+" becomes an icon, because indexOf finds one position and the span
            // covers exactly that one character.
            if (string.toString().contains("+")) {
                int i = string.toString().indexOf("+");
                string.setSpan(
                        new ImageSpan(emptyHintView.getContext(), R.drawable.ic_green_plus_small_padding,
                                DynamicDrawableSpan.ALIGN_BASELINE),
                            i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            emptyHintView.setText(string);
        }

        if (searchHintView != null) {
            if (!TextUtils.isEmpty(searchQuery) && refreshing) {
                searchHintView.setVisibility(View.VISIBLE);

                SpannableStringBuilder s = new SpannableStringBuilder(searchHintView.getContext().getString(R.string.empty_hint_search, searchQuery));

                // The colored range starts just after the first apostrophe and ends before the
                // final character. For "... 'abc'" of length n, that is from the index of the
                // quote plus one to n-1, which covers abc. With no apostrophe, indexOf gives -1,
                // so start becomes 0.
                int start = s.toString().indexOf('\'');
                start += 1;
                int end = s.length() - 1;
                
                ForegroundColorSpan searchTextColor = new ForegroundColorSpan(
                        ContextCompat.getColor(searchHintView.getContext(),
                                R.color.serch_view_text));

                int appTheme = TermiusStorage.getInstance().getThemeId();
                
                // theme 0 gets black text, any other theme white text
                ForegroundColorSpan whiteColor = appTheme == 0 ? new ForegroundColorSpan(
                        ContextCompat.getColor(searchHintView.getContext(),
                                R.color.black_alpha_100)) : new ForegroundColorSpan(
                        ContextCompat.getColor(searchHintView.getContext(),
                                R.color.white));

                // The base color spans the whole text and is set first; the search color span is
                // then set over the query range only.
                s.setSpan(whiteColor, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                s.setSpan(searchTextColor, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                searchHintView.setText(s);
            } else {
                searchHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also keeps root so that updateVisibility can toggle the whole hint block; until this is
     * called, updateVisibility does nothing.
     */
    public void bindViews(View root) {
        rootView = root;

        emptyHintView = (TextView) root.findViewById(R.id.empty_hint);
    }

    public void setSearchHintView(TextView searchHintView) {
        this.searchHintView = searchHintView;
    }

    public void setEmptyHintTextRes(int emptyHintTextRes) {
        this.emptyHintTextRes = emptyHintTextRes;
    }

    /**
     * The root is visible only when refreshing is true and the query is empty; every other
     * combination hides it.
     */
    public void updateVisibility(boolean refreshing, String searchQuery) {
        if (rootView == null) {
            return;
        }

        if (refreshing && TextUtils.isEmpty(searchQuery)) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }

        updateHintText(refreshing, searchQuery);
    }
}
