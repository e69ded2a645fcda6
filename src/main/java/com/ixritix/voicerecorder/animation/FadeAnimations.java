/*
 * Expands and collapses a detail view inside RecyclerView rows, keeping at most one row expanded.
 * ExpandHelper holds the selected adapter position: applyState shows or hides a row's detail view
 * instantly when the row is bound, and toggle animates the change when a row is tapped. fadeIn and
 * fadeOut both call ItemHeightAnimations.createResizeAnimator, which measures the row in its
 * current state. Each therefore sets the detail view's visibility before that call, which fixes
 * the target height.
 */
package com.ixritix.voicerecorder.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FadeAnimations {

    /**
     * Implemented by view holders whose rows have a detail view that the helper shows and hides.
     */
    public interface ExpandableHolder {
        View getExpandView();
    }

    public static class ExpandHelper<VH extends RecyclerView.ViewHolder & ExpandableHolder> {

        /**
         * NO_POSITION means no row is expanded; any other value is the one adapter position whose
         * detail view is shown.
         */
        private int selectedPosition = RecyclerView.NO_POSITION;

        public boolean hasSelection() {
            return selectedPosition != RecyclerView.NO_POSITION;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        /**
         * Call on every bind: a recycled holder keeps the visibility it had at its previous
         * position, so it must be reset to match the selection.
         */
        public void applyState(VH viewHolder, int position) {
            if (position == selectedPosition) {
                fadeIn(viewHolder, viewHolder.getExpandView(), false);
            } else {
                fadeOut(viewHolder, viewHolder.getExpandView(), false);
            }
        }

        public void toggle(VH viewHolder) {
            // Tapping the expanded row collapses it. Tapping any other row expands it and
            // collapses the previous row if a holder for it is found; otherwise only the selection
            // changes, and applyState hides that row when it is next bound.
            if (selectedPosition == viewHolder.getPosition()) {
                selectedPosition = RecyclerView.NO_POSITION;
                fadeOut(viewHolder, viewHolder.getExpandView(), true);
            } else {
                int previous = selectedPosition;
                selectedPosition = viewHolder.getPosition();
                fadeIn(viewHolder, viewHolder.getExpandView(), true);

                // Assumes the row's direct parent is the RecyclerView.
                RecyclerView recyclerView = (RecyclerView) viewHolder.itemView.getParent();
                VH otherViewHolder = (VH) recyclerView.findViewHolderForPosition(previous);
                if (otherViewHolder != null) {
                    fadeOut(otherViewHolder, otherViewHolder.getExpandView(), true);
                }
            }
        }
    }

    public static void fadeIn(final RecyclerView.ViewHolder holder, final View view, boolean animate) {
        if (animate) {
            // The view must be visible before createResizeAnimator measures the row, so the target
            // height includes it. The alpha fade starts only after the height animation ends.
            view.setVisibility(View.VISIBLE);

            Animator animator = ItemHeightAnimations.createResizeAnimator(holder);

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f);
                    fadeAnimator.addListener(new ItemHeightAnimations.RecyclableToggleListener(holder));
                    fadeAnimator.start();
                }
            });

            animator.start();
        } else {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1f);
        }
    }

    public static void fadeOut(final RecyclerView.ViewHolder holder, final View view, boolean animate) {
        if (animate) {
            // The view is hidden only long enough to measure the collapsed height, then shown
            // again so its content stays visible while the row shrinks. It becomes GONE when the
            // animation ends or is cancelled.
            view.setVisibility(View.GONE);
            Animator animator = ItemHeightAnimations.createResizeAnimator(holder);
            view.setVisibility(View.VISIBLE);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                    view.setAlpha(0f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    view.setVisibility(View.GONE);
                    view.setAlpha(0f);
                }
            });
            animator.start();
        } else {
            view.setVisibility(View.GONE);
            view.setAlpha(0f);
        }
    }
}
