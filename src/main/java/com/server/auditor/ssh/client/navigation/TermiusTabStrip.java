/*
 * Draws a row of tabs as a decor child of a ViewPager, sliding them horizontally with the pager's
 * scroll and labelling them from NavigationItem entries where present and page titles otherwise.
 * On attach it requires a ViewPager parent, registers one PagerObserver for page, adapter and
 * data-set events, and builds one text view per page plus a bottom shadow view. Scroll callbacks
 * update currentIdx and reposition tabs through layoutTabs, while updateFromAdapter remeasures
 * tabs and refreshes their text. lastPosition and lastOffset hold the last laid-out scroll state
 * shared by these paths, and the strip must be measured with an exact width.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.server.auditor.ssh.client.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@ViewPager.DecorView

public class TermiusTabStrip extends ViewGroup {

    /**
     * Only the first entry, the text appearance, is read in the constructor; its resource id
     * styles every tab.
     */
    private static final int[] textAttrs = new int[]{
            android.R.attr.textAppearance,
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.gravity
    };

    private int currentIdx = 0;
    private int tabAppearanceRes;
    /**
     * One view per adapter page, in page order; updateFromAdapter only grows it, while a new
     * attach rebuilds it at the adapter's count.
     */
    private ArrayList<AppCompatTextView> tabViews = new ArrayList<>();
    private List<NavigationItem> tabModels = new ArrayList<>();
    /**
     * Set in onAttachedToWindow and cleared in onDetachedFromWindow; the tab click listeners and
     * observer callbacks read it.
     */
    ViewPager pager;
    /**
     * Weak reference to the adapter whose data-set observer is registered, so a detach or adapter
     * swap can unregister it.
     */
    private WeakReference<PagerAdapter> adapterRef;
    /**
     * While true, requestLayout is ignored, so setText and measure calls made during a text
     * refresh do not schedule another layout pass.
     */
    private boolean suppressRequestLayout;
    /**
     * True only inside layoutTabs; updateFromAdapter then skips its own layoutTabs call.
     */
    private boolean inLayout;
    /**
     * Total horizontal spread of the tabs: neighbouring tabs sit maxTabWidth / tab count pixels
     * apart. Stays -1 until createTabs reads the dimension.
     */
    private int maxTabWidth = -1;
    private int elevation = 0;
    private View shadowView;
    private int lastPosition;
    /**
     * The chained assignment sets lastPosition to currentIdx, which is 0, and lastOffset to 0.0
     * before any scroll event.
     */
    float lastOffset = lastPosition = currentIdx;
    private final PagerObserver pagerObserver = new PagerObserver();

    public TermiusTabStrip(Context context) {
        this(context, null);
    }

    public int getCurrentIdx() {
        return currentIdx;
    }

    /**
     * Serves as the lower bound of the strip's height when the height is not exact; 0 without a
     * background.
     */
    int getMinHeight() {
        final Drawable background = getBackground();
        return background != null ? background.getIntrinsicHeight() : 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final ViewParent parent = getParent();
        // Observer registration and every later callback need the parent pager, so any other
        // parent fails at attach time.
        if (!(parent instanceof ViewPager)) {
            throw new IllegalStateException("PagerTitleStrip must be a direct child of a ViewPager.");
        }

        final ViewPager pager = (ViewPager) parent;
        final PagerAdapter adapter = pager.getAdapter();

        pager.addOnPageChangeListener((ViewPager.OnPageChangeListener) pagerObserver);
        pager.addOnAdapterChangeListener((ViewPager.OnAdapterChangeListener) pagerObserver);

        this.pager = pager;
        if (adapter != null) {
            createTabs(adapter.getCount());
            // Passing the previously held adapter lets onAdapterChanged unregister the old
            // data-set observer before registering on the current adapter.
            onAdapterChanged(adapterRef != null ? adapterRef.get() : null, adapter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pager != null) {
            // Runs while pager is still set, so the adapter's observer is removed and the tabs are
            // refreshed for a null adapter, count 0, before the listeners are dropped.
            onAdapterChanged(adapterRef != null ? adapterRef.get() : null, null);
            pager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) pagerObserver);
            pager.removeOnAdapterChangeListener((ViewPager.OnAdapterChangeListener) pagerObserver);
            pager = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (pager != null) {
            // Forced layout at the last known scroll state; a negative stored offset is treated as
            // 0.
            final float offset = lastOffset >= 0 ? lastOffset : 0;
            layoutTabs(lastPosition, offset, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tab positions are computed from getWidth, so only an exact width is accepted.
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Must measure with an exact width");
        }

        // The shadow spans the full width and is exactly elevation pixels tall.
        final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, 0,
                ViewGroup.LayoutParams.MATCH_PARENT);
        final int shadowHeightSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0, elevation);
        shadowView.measure(childWidthSpec, shadowHeightSpec);

        final int childHeightMeasureSpec =
                ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int smallestSize = View.MeasureSpec.getSize(widthMeasureSpec);

        // Tabs are measured at their natural size, bounded by the strip's own specs.
        final int childWidthMeasureSpec =
                ViewGroup.getChildMeasureSpec(widthMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT);

        for (TextView textView : tabViews) {
            textView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

        int layoutHeight;

        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
            layoutHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // The height is the larger of the background's intrinsic height and the current tab's
            // height; with no tab yet (a pager without an adapter) only the background counts.
            final int baseline = currentIdx < tabViews.size() ? tabViews.get(currentIdx).getMeasuredHeight() : 0;
            layoutHeight = Math.max(getMinHeight(), baseline);
        }

        // The current tab's measured state is shifted into the height bits, so a too-small flag
        // from that tab is reported to the parent for height.
        setMeasuredDimension(smallestSize, View.resolveSizeAndState(layoutHeight, heightMeasureSpec,
                currentIdx < tabViews.size() ? tabViews.get(currentIdx).getMeasuredState() << View.MEASURED_HEIGHT_STATE_SHIFT : 0));
    }

    @Override
    public void requestLayout() {
        if (!suppressRequestLayout) {
            super.requestLayout();
        }
    }

    public void setCurrentIdx(int currentIdx) {
        this.currentIdx = currentIdx;
    }

    public void setShadowColor(int color) {
        if (shadowView != null) {
            shadowView.setBackgroundColor(color);
        }
    }

    public void setTabModelList(List<NavigationItem> tabList) {
        tabModels.clear();
        tabModels.addAll(tabList);
    }

    public TermiusTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        shadowView = new View(context);

        final int textAppearance;

        TypedArray a = context.obtainStyledAttributes(attrs, textAttrs);

        textAppearance = a.getResourceId(0, 0);

        a.recycle();
        tabAppearanceRes = textAppearance;

        elevation = getResources().getDimensionPixelSize(R.dimen.choose_purchase_plans_tabs_elevation);
    }

    /**
     * Builds size tab views, each selecting its own page on click, then adds the shadow last so it
     * is drawn above the tabs.
     */
    private void createTabs(int size) {
        // Tabs made for an earlier attach or adapter are dropped, along with the shadow.
        removeAllViews();
        tabViews.clear();

        final Typeface semiTypeface = ResourcesCompat.getFont(getContext(), R.font.circularstd_medium);

        maxTabWidth = getResources().getDimensionPixelSize(R.dimen.choose_purchase_plans_tabs_maximum_width);

        for (int idx = 0; idx < size; idx++) {
            AppCompatTextView textView = new AppCompatTextView(getContext());
            textView.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.choose_purchase_plans_tabs_drawable_padding));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            tabViews.add(textView);
            addView(textView);

            final int finalIdx = idx;
            // finalIdx captures this iteration's index, so a click on the third tab calls
            // pager.setCurrentItem(2).
            textView.setOnClickListener(it -> pager.setCurrentItem(finalIdx));
        }

        LayoutParams shadowParams = new LayoutParams(LayoutParams.MATCH_PARENT, elevation);
        addView(shadowView, shadowParams);

        // Styling is applied only when the view's attributes named a text appearance; the 20sp
        // size and medium font are set after it, so they override the appearance's size and
        // typeface.
        if (tabAppearanceRes != 0) {
            for (AppCompatTextView view : tabViews) {
                TextViewCompat.setTextAppearance(view, tabAppearanceRes);
                view.setSingleLine();
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                view.setTypeface(semiTypeface);
            }
        }
    }

    /**
     * Moves the data-set observer from oldAdapter to newAdapter and keeps a weak reference to the
     * new one; while attached it also resets lastPosition and lastOffset to currentIdx, refreshes
     * the tabs and requests a layout.
     */
    void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(pagerObserver);
            adapterRef = null;
        }
        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(pagerObserver);
            adapterRef = new WeakReference<>(newAdapter);
        }
        if (pager != null) {
            lastOffset = lastPosition = currentIdx;
            updateFromAdapter(newAdapter);
            requestLayout();
        }
    }

    void updateFromAdapter(PagerAdapter adapter) {
        int count = 0;
        if (adapter != null) {
            count = adapter.getCount();
        }
        // Tabs are rebuilt only when the adapter has more pages than views; with fewer pages the
        // extra views stay in place and are not refreshed.
        if (tabViews.size() < count) {
            createTabs(count);
        }
        // Raised around the text and measure work below so those calls do not each request a
        // layout; lowered at the end.
        suppressRequestLayout = true;


        // Both loops index tabViews up to count - 1, so missing tabs are made above.
        updateTabTexts(adapter, count);

        // Each tab may take at most 80% of the inner width: a 1000 px strip with no padding gives
        // an AT_MOST limit of 800 px. Negative inner sizes are clamped to 0.
        final int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) * 0.8f)), MeasureSpec.AT_MOST);
        final int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0,
                        (getHeight() - getPaddingTop() - getPaddingBottom())),
                MeasureSpec.AT_MOST);
        for (int i = 0; i < count; i++) {
            final View child = tabViews.get(i);
            child.measure(widthSpec, heightSpec);
        }

        // Avoids re-entering layoutTabs when this refresh was triggered from inside it.
        if (!inLayout) {
            layoutTabs(lastPosition, lastOffset, false);
        }
        suppressRequestLayout = false;
    }

    /**
     * Labels come from getPageTitle unless a NavigationItem exists at the same index; then its
     * name, its getTitleSuffix color resource and, when getId is nonzero, its getId drawable are
     * used, and each non-current tab's text is recolored primary_light. Both callers pass count 0
     * for a null adapter, so the adapter is only used when present.
     */
    private void updateTabTexts(PagerAdapter adapter, int count) {
        for (int i = 0; i < count; i++) {
            TextView view = tabViews.get(i);
            CharSequence text = adapter.getPageTitle(i);
            if (tabModels.size() > i) {
                NavigationItem item = tabModels.get(i);
                text = item.getName();
                view.setTextColor(ContextCompat.getColor(view.getContext(), item.getTitleSuffix()));
                if (item.getId() != 0) {
                    Drawable icon = ContextCompat.getDrawable(view.getContext(), item.getId());
                    // Icons of tabs other than the current one are tinted with the inactive color
                    if (i != currentIdx && icon != null) {
                        // mutate gives this tab its own drawable state, so the color filter does
                        // not tint other users of the same resource.
                        icon = icon.mutate();
                        icon.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.primary_light), PorterDuff.Mode.SRC_IN);
                    }
                    view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
                if (i != currentIdx) {
                    view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.primary_light));
                }
            }
            view.setText(text);
        }
    }

    /**
     * Places every tab centered on the strip and offset by its distance from the scroll position,
     * lays the shadow along the bottom edge, then records position and offset. Without force, an
     * unchanged offset returns early.
     */
    void layoutTabs(int position, float offset, boolean force) {

        float scrolled = position + offset;

        if (!force && offset == lastOffset) {
            return;
        }

        timber.log.Timber.d("---BadMagic pos=%d; offs=%f", position, offset);

        inLayout = true;

        final int width = getWidth();
        final int height = getHeight();

        final int first = width / 2;

        // Tabs are centered and shifted by a fixed step of maxTabWidth / tab count, moving with the scroll position
        for (int idx = 0; idx < tabViews.size(); idx++) {
            final TextView tabView = tabViews.get(idx);
            // With width 1000, maxTabWidth 600 and three 100 px tabs the step is 200; at scrolled
            // 0.5 tab 0 gets left 500 - 50 + 0 - 100 = 350 and tab 1 gets 550, so the point midway
            // between them sits at the center.
            final int left = first - tabView.getMeasuredWidth() / 2 + ((maxTabWidth / tabViews.size()) * idx) - (int) (scrolled * (maxTabWidth / tabViews.size()));
            // Each tab is centered vertically in the strip's height.
            final int top = height / 2 - tabView.getMeasuredHeight() / 2;
            tabViews.get(idx).layout(left, top, left + tabView.getMeasuredWidth(), top + tabView.getMeasuredHeight());
        }

        final int shadowHeight = shadowView.getMeasuredHeight();
        final int shadowWidth = shadowView.getMeasuredWidth();
        // The shadow occupies the bottom shadowHeight pixels across its measured width.
        shadowView.layout(0, height - shadowHeight, shadowWidth, height);

        lastPosition = position;
        lastOffset = offset;
        inLayout = false;
    }

    /**
     * A single listener for the pager's scroll, selection and adapter changes and for the
     * adapter's data-set changes.
     */
    private class PagerObserver extends DataSetObserver implements ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener {
        /**
         * Latest state from onPageScrollStateChanged; onPageSelected acts only while it is idle.
         */
        private int scrollState;

        PagerObserver() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The current tab is the one nearest to the scroll position
            currentIdx = (int) (position + positionOffset + 0.5);

            // Position 1 with offset 0.6 gives (int) 2.1 = 2. Tabs are repositioned first, then
            // texts and tints are refreshed to follow the new currentIdx, using count 0 when the
            // pager has no adapter.
            layoutTabs(position, positionOffset, false);
            final int size = pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
            suppressRequestLayout = true;
            updateTabTexts(pager.getAdapter(), size);
            suppressRequestLayout = false;
        }

        @Override
        public void onPageSelected(int state) {
            // A selection is applied here only when no scroll is in progress; it takes the index
            // passed as state, refreshes the tabs and forces a layout at the pager's current item.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                currentIdx = state;
                updateFromAdapter(pager.getAdapter());

                final float offset = lastOffset >= 0 ? lastOffset : 0;
                layoutTabs(pager.getCurrentItem(), offset, true);
            }
        }

        @Override
        public void onChanged() {
            // A change in the adapter's data refreshes labels, adds tabs if the count grew and
            // forces a layout at the current item.
            updateFromAdapter(pager.getAdapter());

            final float offset = lastOffset >= 0 ? lastOffset : 0;
            layoutTabs(pager.getCurrentItem(), offset, true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            TermiusTabStrip.this.onAdapterChanged(oldAdapter, newAdapter);
        }
    }

}
