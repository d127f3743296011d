/*
 * Builds highlighted text for search results. Optionally it first joins several sequences with a
 * separator, then colors each case-insensitive literal occurrence of each search term with the
 * accent color.
 */
package com.server.auditor.ssh.client.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannableUtils {

    /**
     * The pieces are joined first, so a term that spans the separator can match across two pieces.
     */
    public static SpannableStringBuilder highlightWithSeparator(String[] hightlight, String separator,
                                                                int begin, CharSequence... seq) {

        CharSequence builder = joinSequences(separator, seq);
        return highlightMatches(hightlight, builder);
    }


    /**
     * A null term array returns an unstyled copy of origin. Empty terms are skipped.
     */
    public static SpannableStringBuilder highlightMatches(String[] hightlight, CharSequence origin) {

        SpannableStringBuilder result = new SpannableStringBuilder(origin);
        if (hightlight != null) {
            for(String key: hightlight) {
                if (!TextUtils.isEmpty(key)) {
                    // LITERAL keeps regex characters in the user's query from being treated as
                    // pattern syntax.
                    Pattern pattern = Pattern.compile(key, Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(origin);

                    while (matcher.find()) {
                        // Each match gets its own span. When several terms match the same
                        // characters, the spans overlap on that text.
                        result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(TermiusApplication.getTermiusAppContext(),  R.color.alt_accent)),
                                       matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        return result;
    }

    /**
     * The separator is added before each piece once the builder holds text, even if the piece is
     * empty. For example, ", " with ("a", "", "b") gives "a, , b", while a leading empty piece
     * adds nothing.
     */
    private static CharSequence joinSequences(String separator, CharSequence... seq) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for(CharSequence p: seq) {
            if (builder.length() != 0)
                builder.append(separator);
            if (!TextUtils.isEmpty(p))
                builder.append(p);
        }

        return builder;
    }

}
