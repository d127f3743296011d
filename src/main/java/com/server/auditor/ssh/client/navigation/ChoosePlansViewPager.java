/*
 * Keeps a ViewPager within an optional maximum width and height read from XML attributes, then
 * adjusts the page margin and the offscreen page count after measuring. onMeasure clamps the
 * incoming specs to those limits, lets ViewPager measure, then calls applyPageLimits, which acts
 * only while pendingLayout is set. The constructor and onSizeChanged set that flag, and
 * applyPageLimits clears it before requesting one more layout. The adjustment therefore runs once
 * per size change rather than on every measure pass.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.StyleableIds;

public final class ChoosePlansViewPager
extends ViewPager
{
    /**
     * Single shared instance of the stateless helper; its private constructor is still reachable
     * from this outer class.
     */
    public static final SizeLimiter Companion = new SizeLimiter();

    /**
     * Clamps a size to optional maximum dimensions; a negative limit
     * leaves that dimension unchanged.
     */
    public static final class SizeLimiter
    {
        private SizeLimiter()
        {}

        /**
         * Changes point in place and only reads point2, lowering a coordinate only when it exceeds
         * a non-negative limit. For example, point (1200, 800) with limit (600, -1) becomes (600,
         * 800).
         */
        private final void clampToLimit(
            final Point point ,
            final Point point2 )
        {
            final int x;
            if ( ( x = point2.x ) >= 0 && point.x > x )
                point.x = x;
            final int y;
            if ( ( y = point2.y ) >= 0 && point.y > y )
                point.y = y;
        }
    }

    /**
     * Largest width in pixels, from styled attribute index 0; the -1 default means width is not
     * limited.
     */
    private int maxWidth = -1;

    private int maxHeight = -1;

    /**
     * Resource id from styled attribute index 2; 0 switches the page adjustment off.
     */
    private int matchWidthChildResId;

    /**
     * True while the page margin and offscreen limit must be recomputed; cleared once they are
     * applied or when there is no id to match.
     */
    private boolean pendingLayout;

    /**
     * Size taken from the incoming measure specs, clamped to the
     * configured maximums.
     */
    private final Point measuredSize = new Point();

    /**
     * Holder for the two limits, reused on each measure pass so measuring allocates no new Point.
     */
    private final Point limitSize = new Point();

    /**
     * Returns early with the flag still set while there are no children or no measured width, so a
     * later measure pass tries again. For example, with measuredWidth 1200 and a tablet width of
     * 800, the margin becomes -400 and the offscreen limit becomes ceil(1.5) + 1 = 3. When n2
     * equals the width, the margin is 0 and the limit is 2.
     */
    private final void applyPageLimits()
    {
        final int measuredWidth;
        final int n2;

        if (!this.pendingLayout)
            return;

        if ( this.matchWidthChildResId == 0 )
        {
            // Nothing to match, stop adjusting
            this.pendingLayout = false;

            return;
        }

        if ( this.getChildCount() <= 0 )
            // No pages
            return;

        if ( ( measuredWidth = this.getMeasuredWidth() ) <= 0 )
            // Not measured yet
            return;

        final Resources resources;

        if ( ( resources = this.getResources() ).getBoolean( R.bool.isTablet ) )
            // On tablets pages are limited to the maximum content width
            n2 = resources.getDimensionPixelSize(
                R.dimen.common_tablet_maximum_width );
        else
            // Pages match our layout's width
            n2 = measuredWidth;

        // Adjustment is done until the size changes again
        this.pendingLayout = false;

        // Negative margin lets neighbouring pages show beside the current one
        this.setPageMargin( -( measuredWidth - n2 ) );

        // Keep enough pages alive to fill the visible width
        this.setOffscreenPageLimit(
            (int) Math.ceil( (float) measuredWidth / n2 ) + 1 );

        // Trigger a new layout with the updated sizes
        this.requestLayout();
    }

    private final void setMatchWidthChildResId( final int n )
    {
        this.matchWidthChildResId = n;
        this.pendingLayout = true;
    }

    @Override
    protected void onMeasure(
        int widthMeasureSpec,
        int heightMeasureSpec )
    {
        this.measuredSize.set(
            MeasureSpec.getSize( widthMeasureSpec ),
                MeasureSpec.getSize( heightMeasureSpec ) );

        final int n;
        // The specs are replaced only when at least one limit is set. Both then become EXACTLY,
        // and an unlimited dimension keeps the size from its original spec.
        if ( ( n = this.maxWidth ) >= 0 || this.maxHeight >= 0 )
        {
            this.limitSize.set( n, this.maxHeight );

            Companion.clampToLimit( this.measuredSize, this.limitSize );

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                this.measuredSize.x, MeasureSpec.EXACTLY );

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                this.measuredSize.y, MeasureSpec.EXACTLY );
        }

        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        // Runs after super.onMeasure, so getMeasuredWidth reflects this pass.
        this.applyPageLimits();
    }

    @Override
    protected void onSizeChanged(
        final int n,
        final int n2,
        final int n3,
        final int n4 )
    {
        super.onSizeChanged( n, n2, n3, n4 );

        // A new size makes the margin and offscreen limit stale, so they are recomputed on the
        // next measure.
        this.pendingLayout = true;
    }

    public ChoosePlansViewPager(
        final Context context ,
        final AttributeSet as )
    {
        super( context, as );

        // Turns off clipping so children may draw outside this view's bounds.
        this.setClipChildren( false );

        final TypedArray obtainStyledAttributes =
            context.obtainStyledAttributes( as,
                StyleableIds.ChoosePlansViewPager );

        // Dimension attributes default to -1 when absent, which leaves that direction unlimited.
        this.maxWidth = obtainStyledAttributes.getDimensionPixelSize(
            0, -1 );

        this.maxHeight = obtainStyledAttributes.getDimensionPixelSize(
            1, -1 );

        // Also sets pendingLayout, so the first measure applies the page limits when an id was
        // given.
        this.setMatchWidthChildResId(
            obtainStyledAttributes.getResourceId( 2 , 0 ) );

        obtainStyledAttributes.recycle();
    }

    public ChoosePlansViewPager( final Context context )
    {
        this( context, (AttributeSet) null );
    }
}
