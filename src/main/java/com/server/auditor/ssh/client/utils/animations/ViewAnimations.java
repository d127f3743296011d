/*
 * Animates a panel opening or closing. expand and collapse change a container's layout height by a
 * pixel distance while an optional second view slides by the same distance over the same time. A
 * third view is shown or faded out alongside. Visibility changes happen in animation-end
 * callbacks, so the shown view appears only after the slide finishes, and the hidden view
 * disappears only after its fade.
 */
package com.server.auditor.ssh.client.utils.animations;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class ViewAnimations {

    /**
     * The container shrinks from its current height by distance over milis while slideUpAndHide
     * runs for the same milis, so the shrink and the slide stay in step.
     */
    public static void collapse(final View showView, final View animatedView, final View container, final int distance, long milis) {
        Animation collapseAnim;
        collapseAnim = getCollapseAnim(container, distance);
        collapseAnim.setDuration(milis);
        container.startAnimation(collapseAnim);

        slideUpAndHide(showView, animatedView, distance, milis);
    }

    /**
     * fillAfter is false, so animatedView snaps back to its layout position when the slide ends;
     * only its drawing is moved. If animatedView is null, no animation starts, onAnimationEnd
     * never runs and showView keeps its current visibility.
     */
    public static void slideDownAndShow(final View showView, final View animatedView, int distance, long milis) {
        Animation animation = new TranslateAnimation(0, 0, 0, distance);
        animation.setDuration(milis);
        animation.setFillAfter(false);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (animatedView != null) {
            animatedView.setAnimation(animation);
            animatedView.startAnimation(animation);
        }
    }

    /**
     * hideView always fades from opaque to clear and is set to GONE when the fade ends.
     * animatedView is optional and slides up by distance.
     */
    public static void slideUpAndHide(final View hideView, final View animatedView, int distance, long milis) {
        Animation slideUp = new TranslateAnimation(0, 0, 0, -distance);
        slideUp.setDuration(milis);
        slideUp.setFillAfter(false);
        slideUp.setFillEnabled(true);

        Animation fadeOutAnim = new AlphaAnimation(1, 0);
        fadeOutAnim.setDuration(milis);
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (animatedView != null) {
            animatedView.setAnimation(slideUp);
            animatedView.startAnimation(slideUp);
        }
        hideView.setAnimation(fadeOutAnim);
        hideView.startAnimation(fadeOutAnim);
    }

    /**
     * startHeight is captured when the animation is built, before it starts. Each frame sets the
     * height to startHeight minus distance times t. For example, with startHeight 300 and distance
     * 200, t = 0.5 gives 200 and t = 1 gives 100. willChangeBounds returning true tells the
     * framework that the layout bounds change.
     */
    static private Animation getCollapseAnim(final View container, final int distance) {
        final int startHeight = container.getHeight();
        return new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int height = (int) (startHeight - (distance * interpolatedTime));
                container.getLayoutParams().height =  height;
                container.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
    }

    /**
     * The start height is read here, before the animation starts. Each frame sets startHeight plus
     * distance times t, so 100 + 200 × 0.5 = 200 at the midpoint.
     */
    public static void expand(final View showView, final View animatedView, final View container, int distance, long milis) {
        Animation expandAnim;
        final int startHeight = container.getHeight();
        expandAnim = getExpandAnim(container, distance, startHeight);
        expandAnim.setDuration(milis);
        container.startAnimation(expandAnim);

        slideDownAndShow(showView, animatedView, distance, milis);
    }

    static private Animation getExpandAnim(final View container, final int distance, final int startHeight) {
        return new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int height = (int) (startHeight + (distance * interpolatedTime));
                container.getLayoutParams().height = height;
                container.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
    }

}
