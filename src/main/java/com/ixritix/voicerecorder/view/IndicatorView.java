/*
 * Draws a timeline marker: a green ring near the top-left corner, a horizontal line from the
 * ring's right edge to the view's right edge, and a vertical line from the ring's bottom down to
 * the view's bottom. All sizes come from the line_weigth dimension. The ring radius is four times
 * that value and the stroke is twice it, so both scale together.
 */
package com.ixritix.voicerecorder.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.sheldon.base.voicerecorder.R;

public class IndicatorView extends View {
    public IndicatorView(Context context) {
        super(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // If line_weigth is 2px, the radius is 8 and the ring's centre sits at (11,11). The
        // horizontal line then starts at x=19, and the vertical line starts at y=19.
        float ringRadius = getResources().getDimensionPixelSize(R.dimen.line_weigth) * 4;
        Paint paint = new Paint();
        Path path = new Path();
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.line_weigth) * 2);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The 3px offset moves the ring in from the top and left edges so part of the stroke is
        // not clipped.
        path.addCircle(ringRadius + 3, ringRadius + 3, ringRadius, Path.Direction.CCW);
        path.moveTo(2 * ringRadius + 3, ringRadius + 3);
        path.lineTo(width, ringRadius + 3);
        canvas.drawPath(path, paint);
        // half-transparent white
        paint.setColor(Integer.MAX_VALUE);
        path.reset();
        path.moveTo(ringRadius + 3, ringRadius * 2 + 3);
        path.lineTo(ringRadius + 3, height);
        canvas.drawPath(path, paint);
    }

    /**
     * The measured size comes only from View's default measuring. The mode and size values read
     * here do not change it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    }
}
