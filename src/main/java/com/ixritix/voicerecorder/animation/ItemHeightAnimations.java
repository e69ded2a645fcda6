/*
 * Builds the height animation for a RecyclerView row whose content has just changed.
 * createResizeAnimator takes the row's current measured height as the start and remeasures the row
 * to get its natural height as the end. It then attaches two listeners: one keeps the holder from
 * being recycled while the animation runs, and the other restores flexible layout params when it
 * ends.
 */
package com.ixritix.voicerecorder.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class ItemHeightAnimations {

    /**
     * Pins the holder for the animation's duration, so RecyclerView cannot rebind it to another
     * position mid-animation.
     */
    public static class RecyclableToggleListener extends AnimatorListenerAdapter {
        private final RecyclerView.ViewHolder holder;

        public RecyclableToggleListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            holder.setIsRecyclable(false);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            holder.setIsRecyclable(true);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            holder.setIsRecyclable(true);
        }
    }

    /**
     * Once the animation ends, replaces the fixed pixel height set on every frame with the given
     * width and height, so the row can resize normally afterwards.
     */
    public static class LayoutResetListener extends AnimatorListenerAdapter {
        private final View view;
        private final int width;
        private final int height;

        public LayoutResetListener(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = width;
            lp.height = height;
            view.setLayoutParams(lp);
        }
    }

    public static Animator createResizeAnimator(RecyclerView.ViewHolder holder) {
        View parent = (View) holder.itemView.getParent();
        if (parent == null) {
            throw new IllegalStateException("Cannot animate the layout of a view that has no parent");
        }

        final int oldHeight = holder.itemView.getMeasuredHeight();
        final int parentMeasuredWidth = parent.getMeasuredWidth();
        // Width is capped at the parent's width and height is unconstrained, so the measured
        // height is what the row's current content needs. For example, a 120-pixel row measures
        // 300 after a 180-pixel detail view is made visible.
        final int parentMeasuredWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentMeasuredWidth, View.MeasureSpec.AT_MOST);
        final int unspecifiedMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        holder.itemView.measure(parentMeasuredWidthMeasureSpec, unspecifiedMeasureSpec);
        final int newHeight = holder.itemView.getMeasuredHeight();

        Animator animator = HeightAnimations.createHeightAnimator(holder.itemView, oldHeight, newHeight);
        animator.addListener(new RecyclableToggleListener(holder));
        animator.addListener(new LayoutResetListener(holder.itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return animator;
    }
}
