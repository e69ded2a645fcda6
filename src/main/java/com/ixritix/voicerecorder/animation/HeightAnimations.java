/*
 * Animates a view's height with a ValueAnimator running from a start to an end pixel value. Each
 * intermediate integer is written into the view's layout params, so the view lays out at that
 * height on every frame.
 */
package com.ixritix.voicerecorder.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class HeightAnimations {

    public static class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final View view;

        public HeightUpdateListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = (Integer) animation.getAnimatedValue();
            view.setLayoutParams(lp);
        }
    }

    public static Animator createHeightAnimator(View view, int start, int end) {
        // For example, 120 to 300 yields heights rising from 120 to 300 over the animator's
        // duration.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new HeightUpdateListener(view));
        return animator;
    }
}
