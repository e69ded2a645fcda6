/*
 * Builds a red oval text badge, 18 dp high and at least 18 dp wide. The target is taken out of its
 * parent and put with the badge into a new FrameLayout, which goes back at the target's index with
 * the target's layout params. The target must already have a parent when the badge is built.
 */
package com.ixritix.voicerecorder.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixritix.voicerecorder.util.AudioUtils;

/**
 * A small count badge drawn over the top right corner of its target. The target is moved into a
 * frame that takes its place and its layout in the parent.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(10);
        setGravity(Gravity.CENTER);
        int size = AudioUtils.dpToPx(context, 18);
        setMinWidth(size);
        setHeight(size);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        setBackground(background);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(context);
        // Inside the frame the target keeps only its width and height. The rest of its old params,
        // such as margins, now apply to the frame.
        frame.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                size, Gravity.TOP | Gravity.END));
        parent.addView(frame, index, params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE also takes the badge out of layout, not just out of sight.
        setVisibility(View.GONE);
    }
}
