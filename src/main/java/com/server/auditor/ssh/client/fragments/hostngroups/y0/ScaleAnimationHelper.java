/*
 * Animates a view between a normal and an enlarged scale around its centre. It remembers the scale
 * it last animated to, so a repeated request for the same target does nothing. The view and an
 * item id are fixed at construction and exposed through getters.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.y0;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

public class ScaleAnimationHelper {
    /**
     * These fields are public, static and non-final, so changing either one changes the
     * comparisons for every instance.
     */
    public static float normalScale = 1.0f;
    public static float enlargedScale = 1.2f;
    private View view;
    private float currentScale;
    private long itemId;

    public ScaleAnimationHelper(View view, long id) {
        this.currentScale = 1.0f;
        this.view = view;
        TextView text = (TextView) view.findViewById(R.id.header_text);
        if (text != null) {
            String headerText = text.getText().toString();
        }
        this.itemId = id;
    }


    public long getItemId() {
        return itemId;
    }

    public View getView() {
        return view;
    }

    public void setScale(float scale) {
        ScaleAnimation scaleAnimation = null;

        // Only the transitions between the normal and the enlarged scale are animated.
        if (currentScale == 1.0f && scale == enlargedScale) {
            scaleAnimation = new ScaleAnimation(currentScale, scale,
                    currentScale, scale,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        } else if (currentScale == enlargedScale && scale == normalScale) {
            scaleAnimation = new ScaleAnimation(currentScale, scale,
                    currentScale, scale,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }

        if (scaleAnimation != null) {
            // Fill-after keeps the view at the end scale once the 200 ms animation finishes;
            // without it the view would snap back to its unscaled size.
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(200);
            // Updated only when an animation actually starts, so currentScale always holds either
            // 1.0f or the last target that was animated to.
            currentScale = scale;
            view.startAnimation(scaleAnimation);
        }
    }
}
