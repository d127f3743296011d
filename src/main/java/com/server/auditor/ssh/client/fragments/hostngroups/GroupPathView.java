/*
 * Maintains a horizontal breadcrumb strip of nested host groups inside a parent layout.
 * setCurrentGroup walks a group's parent chain into groupIdPath. rebuildPath then clears the strip
 * and adds a root item, followed by a separator and an item for each group from the top-level
 * ancestor down. Each item view is wrapped in a ScaleAnimationHelper in pathItems, which
 * highlightItemAt and getItemIdAt scan to hit-test screen points. The strip's scroll view is
 * detached from and re-added to the parent, whose layout transition animates those changes.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.y0.ScaleAnimationHelper;
import com.server.auditor.ssh.client.models.tags.GroupTag;
import com.server.auditor.ssh.client.models.holders.TagHolder;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GroupPathView {

    private final Context context;
    private final ViewGroup parentLayout;
    private final LinearLayout pathLayout;
    private final View scrollView;
    private View.OnClickListener itemClickListener;
    private final GroupDBAdapter groupAdapter;

    public GroupPathView(
            Context context,
            ViewGroup parentLayout,
            View.OnClickListener clickListener){
        this.context = context;
        this.parentLayout = parentLayout;
        // Passing parentLayout as root attaches the inflated layout to it and returns
        // parentLayout, so the lookups below search the whole parent.
        View rootView = View.inflate(context, R.layout.path_view, parentLayout);
        pathLayout = rootView.findViewById(R.id.path_items_lin_lay);
        scrollView = rootView.findViewById(R.id.host_group_path_horizontal_ScrollView);
        scrollView.setVisibility(View.VISIBLE);
        itemClickListener = clickListener;
        groupAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();

        // Deferred with post, so the transition is installed on parentLayout in a later
        // main-thread turn rather than inside the constructor.
        scrollView.post(() -> setupLayoutTransition(parentLayout));
    }

    private View createHeaderView() {
        View view = View.inflate(context, R.layout.item_header_groups_path, null);
        view.setClickable(false);
        TextView textView = view.findViewById(R.id.header_text);
        textView.setText("\u276F");
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextColor(ThemeUtils.resolveThemeAttribute(context,R.attr.accentUIColor));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // Ten density-independent pixels of vertical padding are converted to pixels, so density
        // 2.0 gives 20 px above and below. The cast requires context to be an Activity.
        textView.setPadding(0, (int) ((10 * displayMetrics.density)), 0, (int) ((10 * displayMetrics.density)));
        return view;
    }

    private void rebuildPath() {
        List<GroupDBModel> models = loadGroupModels();



        if (context == null) return;

        if(pathLayout != null) {
            // Views and helpers are cleared together so that pathItems matches the item views now
            // in the strip, leaving out the separators.
            pathLayout.removeAllViews();
            pathItems.clear();

            View parentItem = createItemView(null, models.size() < 1);
            pathLayout.addView(parentItem);
            addPathItem(parentItem, -1);

            for(int i = 0; i < models.size(); i++){
                GroupDBModel model = models.get(i);
                boolean isLast = i == models.size() - 1;
                View itemView = createItemView(model, isLast);
                // Children end up in the order root, separator, group, separator, group, and
                // navigateBack relies on that order.
                pathLayout.addView(createHeaderView());
                pathLayout.addView(itemView);
                addPathItem(itemView, model.getIdInDatabase());
                // Animates the horizontal scroll toward pathLayout's width as last measured,
                // moving toward the end of the path.
                ObjectAnimator.ofInt(scrollView, "scrollX", pathLayout.getWidth()).start();
            }

            if(scrollView.getParent() == null) {
                parentLayout.addView(scrollView, 0);
            }
        }
    }

    private List<GroupDBModel> loadGroupModels() {
        List<GroupDBModel> models = new ArrayList<>();
        for (Long id : groupIdPath) {
            models.add(AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(id));
        }
        return models;
    }

    /**
     * Returns true when there is no earlier item to go to, and false after clicking the previous
     * one. With root, separator, A, separator, B there are five children and index 2 is A.
     */
    public boolean navigateBack() {
        if(groupIdPath.size() == 0){
            return true;
        }

        final int childCount = pathLayout.getChildCount();
        if(childCount < 3){
            return true;
        }

        pathLayout.getChildAt(childCount - 3).performClick();
        return false;
    }

    public void clearHighlights() {
        for(ScaleAnimationHelper helper : pathItems){
            helper.setScale(ScaleAnimationHelper.normalScale);
        }
    }

    /**
     * Group ids from the top-level ancestor down to the current group, filled by buildPath.
     */
    private final LinkedList<Long> groupIdPath = new LinkedList<>();
    /**
     * Chooses the root item's label and whether a null group id still rebuilds the strip.
     */
    private boolean rootLevel = false;
    /**
     * One helper per item view in strip order, root first, used for hit-testing and scaling.
     */
    private ArrayList<ScaleAnimationHelper> pathItems = new ArrayList<>();

    public void setCurrentGroup(Long groupId) {

        // A null or -1 id means no group. The strip is detached unless rootLevel is set and the
        // path is emptied. Only with rootLevel set does the code go on to rebuild.
        if (groupId == null || groupId == -1) {
            if (pathLayout != null && scrollView.getParent() != null && !rootLevel) {
                parentLayout.removeView(scrollView);
            }

            groupIdPath.clear();

            if(!rootLevel) return;
        }

        buildPath(groupId);
        rebuildPath();
    }

    private void setupLayoutTransition(ViewGroup container) {
        LayoutTransition layoutTransition = new LayoutTransition();
        AnimatorSet animatorSet = new AnimatorSet();
        // Appearing views fade in from half opacity while growing vertically from zero over 300
        // ms, and disappearing views do the reverse.
        animatorSet.setDuration(300)
                .playTogether(
                        ObjectAnimator.ofFloat(scrollView, "alpha", 0.5f, 1),
                        ObjectAnimator.ofFloat(scrollView, "scaleY", 0, 1)
                );
        layoutTransition.setAnimator(LayoutTransition.APPEARING, animatorSet);
        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.setDuration(300)
                .playTogether(
                        ObjectAnimator.ofFloat(scrollView, "alpha", 1, 0.5f),
                        ObjectAnimator.ofFloat(scrollView, "scaleY", 1, 0)
                );
        animatorSet2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removes the items once the hide animation ends, leaving an empty strip for the
                // next rebuild.
                if(pathLayout != null) {
                    pathLayout.removeAllViews();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, animatorSet2);
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
        layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        container.setLayoutTransition(layoutTransition);
    }

    private void addPathItem(View itemView, long id) {
        ScaleAnimationHelper helper = new ScaleAnimationHelper(itemView, id);
        pathItems.add(helper);
    }

    private View createItemView(GroupDBModel model, boolean enlargeOnTouch) {
        View newHeaderView = View.inflate(context, R.layout.item_header_groups_path, null);
        // A null model is the root item, labelled all hosts or root groups depending on rootLevel.
        // An untitled group gets the default label without the accent colour.
        if (model == null) {
            if(!rootLevel) {
                TextView textView = newHeaderView.findViewById(R.id.header_text);
                textView.setText(R.string.all_hosts);
                textView.setTextColor(ThemeUtils.resolveThemeAttribute(context,R.attr.accentUIColor));
            }else{
                TextView textView = newHeaderView.findViewById(R.id.header_text);
                textView.setText(R.string.root_groups);
                textView.setTextColor(ThemeUtils.resolveThemeAttribute(context,R.attr.accentUIColor));
            }
        } else {
            if (TextUtils.isEmpty(model.getTitle())) {
                TextView textView = newHeaderView.findViewById(R.id.header_text);
                textView.setText(R.string.default_string);
            } else {
                TextView textView = newHeaderView.findViewById(R.id.header_text);
                textView.setText(model.getTitle());
                textView.setTypeface(null, Typeface.NORMAL);
                textView.setTextColor(ThemeUtils.resolveThemeAttribute(context,R.attr.accentUIColor));
            }
        }

        // The tag carries the group id to the shared click listener. For the root item groupId
        // keeps the tag's default.
        TagHolder holder = new GroupTag();
        newHeaderView.setOnClickListener(itemClickListener);
        if (model != null) holder.groupId = model.getIdInDatabase();
        newHeaderView.setTag(holder);

        return newHeaderView;
    }

    private void buildPath(Long groupId) {
        groupIdPath.clear();

        if(groupId == null) return;

        // Walks up the parent chain and inserts each id at the front, so C under B under A yields
        // [A, B, C]. A lookup that returns null stops the walk, so the path starts below the
        // missing group.
        while (groupId != null) {
            GroupDBModel model = groupAdapter.getItemByLocalId(groupId);
            if (model == null) break;
            groupIdPath.add(0, groupId);
            groupId = model.getParentGroupId();
        }
    }

    public void highlightItemAt(float localCenterX, float localCenterY) {
        Iterator iterator = pathItems.iterator();
        int pathX = 0;
        while (iterator.hasNext()) {
            ScaleAnimationHelper helper = (ScaleAnimationHelper) iterator.next();
            View view = helper.getView();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int pathY = 0;
            // The hit area spans the item's on-screen x range and a vertical band from 0 to the
            // strip's height, with location[0] as the x coordinate.
            Rect rect = new Rect(location[pathX], pathY, location[pathX] + view.getWidth(), pathLayout.getHeight());
            // Items containing the point are enlarged, and all others are set back to normal.
            if (rect.contains((int) localCenterX, (int) localCenterY)) {
                helper.setScale(ScaleAnimationHelper.enlargedScale);
            } else {
                helper.setScale(ScaleAnimationHelper.normalScale);
            }
        }
    }

    public int getPathHeight() {
        if(parentLayout.getChildCount() == 2){
            return 0;
        }
        return scrollView.getHeight();
    }

    public long getItemIdAt(float localX, float localY) {
        Iterator iterator = pathItems.iterator();
        int pathX = 0;
        while (iterator.hasNext()) {
            ScaleAnimationHelper helper = (ScaleAnimationHelper) iterator.next();
            View view = helper.getView();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int pathY = 0;
            Rect rect = new Rect(location[pathX], pathY, location[pathX] + view.getWidth(), pathLayout.getHeight());
            // The first item containing the point wins: the root gives -1, a group gives its id,
            // and a miss returns 0.
            if (rect.contains((int) localX, (int) localY)) {
                return helper.getItemId();
            }
        }
        return 0;
    }
}
