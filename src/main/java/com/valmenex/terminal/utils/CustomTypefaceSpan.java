package com.valmenex.terminal.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws the spanned text in a typeface loaded at run time, such as one from the assets.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // The same change is applied when measuring, so measured widths match the drawn text.
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    /** Keeps the bold or italic the text asked for, faked where the typeface lacks it. */
    private void apply(Paint paint) {
        Typeface old = paint.getTypeface();
        // Styles the text asked for that the typeface lacks: bold text in a regular typeface
        // leaves BOLD. A null typeface asks for none.
        int missing = (old == null ? 0 : old.getStyle()) & ~typeface.getStyle();
        if ((missing & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missing & Typeface.ITALIC) != 0) {
            // A negative skew slants the glyphs forward, imitating italic.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
