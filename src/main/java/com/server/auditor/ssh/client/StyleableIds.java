package com.server.auditor.ssh.client;

/**
 * Attribute arrays of the app's custom views, for obtainStyledAttributes. The index of an attribute
 * in its array is the index the view reads it by.
 */
public final class StyleableIds {

    /**
     * 0: maxPageWidth, 1: maxPageHeight, 2: matchWidthChild.
     */
    public static final int[] ChoosePlansViewPager = R.styleable.ChoosePlansViewPager;

    /**
     * 0: showKeyField, 1: showIdentityField.
     */
    public static final int[] IdentityEditorLayout = R.styleable.IdentityEditorLayout;

    private StyleableIds() {
    }
}
