/*
 * Custom view that draws a recording's amplitude as vertical bars, a playback indicator and
 * circles for flag positions, all within the same padded width. Its data comes through setters,
 * and width and height come from onMeasure. onDraw paints the bars first, then the indicator, then
 * the flags, so later layers sit on top. The setters only store values; nothing here calls
 * invalidate, so a redraw has to be requested separately.
 */
package com.ixritix.voicerecorder.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ixritix.voicerecorder.util.AudioUtils;
import com.ixritix.voicerecorder.model.FlagModel;
import com.sheldon.base.voicerecorder.R;

import java.util.List;

public class recPlayView extends View {
    private float[] mDatas;
    private List<FlagModel> flagModelList;
    private int nTimeLength;

    private float mPaddingDps = 3;
    private int width, height;
    private float mProgress = 0;

    public recPlayView(Context context) {
        super(context);
    }

    public recPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public recPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public recPlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Fixed scale for amplitude values. A value of 181 fills the full inner height, and larger
     * values draw bars taller than the inner area.
     */
    private float getMaxData() {
        return 181;
    }

    /**
     * Bars share one bottom edge at height minus padding and split the inner width evenly. With a
     * width of 300, 9px padding and 141 samples, each bar is 2px wide; a sample of 90.5 gives a
     * bar half the inner height.
     */
    private void drawWave(Canvas canvas) {
        int nPadding = AudioUtils.dpToPx(getContext(), mPaddingDps);
        int nWaveWidth = width - 2 * nPadding;

        if (mDatas != null && mDatas.length > 0) {
            Paint paint = new Paint();
            Path path = new Path();
            paint.setColor(getResources().getColor(R.color.main_bg));
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);

            float maxData = getMaxData();
            float barWidth = (float) nWaveWidth / mDatas.length;
            for (int i = 0; i < mDatas.length; i++) {
                float percent = mDatas[i] / maxData;
                float barHeight = (height - 2 * nPadding) * percent;

                path.moveTo(i * barWidth + nPadding, height - barHeight - nPadding);
                path.addRect(i * barWidth + nPadding, height - barHeight - nPadding, (i + 1) * barWidth + nPadding, height - nPadding, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }
    }

    /**
     * mProgress is used as a fraction of the inner width. At 0.5 with a 282px inner width and 9px
     * padding, the indicator sits at x=150. A filled circle of padding radius sits at the top, and
     * a stroke line runs from the top down to the bottom padding.
     */
    private void drawIndicator(Canvas canvas) {
        int nPadding = AudioUtils.dpToPx(getContext(), mPaddingDps);
        int nWaveWidth = width - 2 * nPadding;

        Paint paint = new Paint();
        Path path = new Path();
        paint.setColor(getResources().getColor(R.color.indicator_color));
        paint.setStrokeWidth(AudioUtils.dpToPx(getContext(), 1));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        path.moveTo(nWaveWidth * mProgress + nPadding, nPadding);
        path.addCircle(nWaveWidth * mProgress + nPadding, nPadding, nPadding, Path.Direction.CW);
        canvas.drawPath(path, paint);

        path.reset();
        paint.setStyle(Paint.Style.STROKE);
        path.moveTo(nWaveWidth * mProgress + nPadding, 0);
        path.lineTo(nWaveWidth * mProgress + nPadding, height - nPadding);
        canvas.drawPath(path, paint);

    }

    private void drawFlags(Canvas canvas) {
        int nPadding = AudioUtils.dpToPx(getContext(), mPaddingDps);
        int nWaveWidth = width - 2 * nPadding;
        if (flagModelList != null && flagModelList.size() > 0) {
            Paint paint = new Paint();
            Path path = new Path();
            paint.setColor(getResources().getColor(R.color.colorAccent));
            paint.setStrokeWidth(AudioUtils.dpToPx(getContext(), 1));
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            for (FlagModel flagModel : flagModelList) {
                // The timestamp is divided by 1000 before the float cast, then divided by
                // nTimeLength in float and scaled to the inner width. For example, 30000 over a
                // length of 60 with a 282px inner width and 9px padding gives x=150.
                float fPosition = (float) (flagModel.getnFlagTimeStamp() / 1000) / nTimeLength * nWaveWidth + nPadding;
                path.moveTo(fPosition, height - nPadding);
                path.addCircle(fPosition, height - nPadding, nPadding, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWave(canvas);
        drawIndicator(canvas);
        drawFlags(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Stores the spec sizes, not the measured dimensions, for later use by the draw methods.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    public void setmDatas(float[] mDatas) {
        this.mDatas = mDatas;
    }

    public void setFlagModelList(List<FlagModel> flagModelList) {
        this.flagModelList = flagModelList;
    }

    public void setnTimeLength(int nTimeLength) {
        this.nTimeLength = nTimeLength;
    }

    public void setmProgress(float mProgress) {
        this.mProgress = mProgress;
    }
}
