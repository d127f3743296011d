package com.server.auditor.ssh.client.utils.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Implementation of custom animation for views, provides flip animation
 */
public class FlipAnimation extends Animation {
    private View fromView;
    private View toView;

    // camera used to compute the 3D rotation
    private Camera camera;
    /**
     * Set to false by reverse(); it flips the sign of the rotation angle.
     */
    private boolean forward = true;

    // the center coordinates for translate the matrix
    private float centerX;
    private float centerY;

    /**
     * Creates 3D flip animation between two different views
     *
     * @param fromView first animated view, which will be replaces in flip animation
     * @param toView second animated view, which will replace first view
     */
    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;

        // animation length
        setDuration(700);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Reverse animation
     */
    public void reverse() {
        forward = false;
        View tempView = toView;
        toView = fromView;
        fromView = tempView;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Maps 0..1 to 0..180 degrees; the radian step is converted straight back to degrees.
        final float radianAngle = (float) (interpolatedTime * Math.PI);
        final float degreeAngle = (float) (radianAngle * 180.0 / Math.PI);

        float depthZ;

        // In the first half the view turns from 0 to 90 degrees; in the second half the angle is
        // shifted by -180 so it goes from -90 back to 0, and the views are swapped, so the other
        // face shows.
        if (interpolatedTime < 0.5f) {
            depthZ = degreeAngle;

        } else {
            depthZ = degreeAngle - 180.0f;

            // This runs on every frame of the second half, not once; setting the same visibility
            // again has no further effect.
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }

        if (forward) {
            depthZ = -depthZ;
        }

        final Matrix matrix = t.getMatrix();

        camera.save();
        camera.rotateY(depthZ);
        camera.getMatrix(matrix);
        camera.restore();

        // Moves the pivot to the view centre so the turn is about the vertical mid-line and not
        // the left edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        // Integer division; a width of 101 gives a centre of 50, not 50.5.
        centerX = width / 2;
        centerY = height / 2;
        // The camera is created here, so applyTransformation must not run before initialize.
        camera = new Camera();
    }
}
