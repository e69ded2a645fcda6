/*
 * Draws a recording as a scrolling waveform with a fixed "now" line, a tick ruler, time labels and
 * marker dots, and lets the user drag it to seek. setSoundFile or updateSoundFileData turn the
 * file's frame gains into normalized values for two zoom levels. onDraw scales those values to
 * pixel heights for the current level and paints frames behind the now line in one colour and
 * frames ahead in another. The play position is a frame index, mCurrentPlayPos, moved by
 * setCurrentTime, touch drags and updateThread; timeToPosition and positionToTime map it to
 * milliseconds through the total time and maxPos. Each draw records where every frame landed in
 * drawPosMap, and the marker pass reads that map.
 */
package com.ixritix.voicerecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixritix.voicerecorder.util.AudioUtils;
import com.ixritix.voicerecorder.model.FlagModel;
import com.ixritix.voicerecorder.voiceUtils.SoundFile;
import com.sheldon.base.voicerecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//voice recording wave zone
public class WaveformView extends View {
    /**
     * Vertical style, the default, scrolls the wave down the view with each frame as a horizontal
     * stroke; horizontal style scrolls across with vertical strokes.
     */
    public static final int DRAW_STYLE_HOR = 1;
    public static final int DRAW_STYLE_VER = 2;
    private float mInitialScaleSpan;
    /**
     * Pixels per frame at each level: 2.0 at level 0 and 1.0 at level 1.
     */
    private double[] mZoomFactorByZoomLevel;
    /**
     * Pixel half-lengths for the current level; null means onDraw must rebuild them before drawing
     * the wave.
     */
    private int[] mHeightsAtThisZoomLevel;
    private int mZoomLevel;
    private int mNumZoomLevels;
    private int[] mLenByZoomLevel;
    /**
     * Normalized 0..1 values per level; level 0 holds two entries per frame, level 1 holds one.
     */
    private double[][] mValuesByZoomLevel;
    private int mOffset;
    private int mSelectionStart;
    private int mSelectionEnd;
    private SoundFile mSoundFile;
    private int mPlaybackPos;
    private float mDensity;
    private int state = 0; //0: initial 1: clear
    /**
     * Frame index shown at the now line; its setters keep it between 0 and maxPos.
     */
    private int mCurrentPlayPos = 0;
    private int nTotalTimemilSecond = 0;
    private int nCurrentTime = 0;
    private String strCurrentTime = "00:00:00";
    private String strTotalTime = "";
    private List<FlagModel> listMarkPoint = new ArrayList<>();
    int nStartAt = 0;
    int nPlayingPos = 0;
    private boolean mInitialized;
    private int mSampleRate;
    private int mSamplesPerFrame;
    /**
     * 1 once the sound file is complete and 0 while data is still arriving; maxPos reads it to
     * choose its length.
     */
    private float readProgress = 1.0f;
    private int playFinish;
    /**
     * Frame count used as the position scale while streaming.
     */
    private int nExpectedFrames = 0;
    /**
     * Maps a frame index to the point where that frame was drawn in the last pass; cleared at the
     * start of every onDraw.
     */
    private Map<Integer, Point> drawPosMap = new HashMap<>();
    private int nDrawStyle = DRAW_STYLE_VER;
    /**
     * Touch Y of the last handled down or move event, used for the next move's delta.
     */
    private float actionY = 0f;

    private boolean isDragging = false;
    Paint paintLine;
    private Paint circlePaint;

    private Paint mSelectedLinePaint;
    private Paint mUnselectedLinePaint;
    private Paint mUnselectedBkgndLinePaint;
    private Paint mBorderLinePaint;
    private Paint mPlaybackLinePaint;
    private Paint mTimecodePaint;
    private Paint mGridPaint;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        circlePaint = new Paint();
        circlePaint.setColor(Color.rgb(246, 131, 126));
        circlePaint.setAntiAlias(true);
        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(false);
        mGridPaint.setColor(0xffab8801);
        mSelectedLinePaint = new Paint();
        mSelectedLinePaint.setAntiAlias(false);
        mSelectedLinePaint.setColor(Color.rgb(120, 224, 153));
        mUnselectedLinePaint = new Paint();
        mUnselectedLinePaint.setAntiAlias(false);
        mUnselectedLinePaint.setColor(Color.rgb(63, 63, 63));
        mUnselectedBkgndLinePaint = new Paint();
        mUnselectedBkgndLinePaint.setStrokeWidth(2f);
        mUnselectedBkgndLinePaint.setAntiAlias(false);
        mUnselectedBkgndLinePaint.setColor(Color.rgb(105, 105, 105));
        mBorderLinePaint = new Paint();
        mBorderLinePaint.setAntiAlias(true);
        mBorderLinePaint.setStrokeWidth(1.5f);
        mBorderLinePaint.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
        mBorderLinePaint.setColor(0xffab8801);
        mPlaybackLinePaint = new Paint();
        mPlaybackLinePaint.setAntiAlias(false);
        mPlaybackLinePaint.setColor(0xffab8801);
        mTimecodePaint = new Paint();
        mTimecodePaint.setTextSize(12);
        mTimecodePaint.setAntiAlias(true);
        mTimecodePaint.setColor(0xffab8801);
        mTimecodePaint.setShadowLayer(2, 1, 1, 0xffab8801);
        mSoundFile = null;
        mLenByZoomLevel = null;
        mValuesByZoomLevel = null;
        mHeightsAtThisZoomLevel = null;
        mOffset = 0;
        mPlaybackPos = -1;
        mSelectionStart = 0;
        mSelectionEnd = 0;
        mDensity = 1.0f;
        mInitialized = false;
        // Starts with one marker at timestamp 5, which setListMarkPoint replaces.
        FlagModel flagModel = new FlagModel();
        flagModel.setnFlagTimeStamp(5);
        listMarkPoint.add(flagModel);
    }

    /**
     * Total time sets the scale for timeToPosition and positionToTime; while it is 0 both return
     * 0, and onDraw hides markers, the end line and the total label.
     */
    public void setTotalWaveTime(int millisecond) {
        this.nTotalTimemilSecond = millisecond;
        strTotalTime = AudioUtils.formatDuration(AudioUtils.millisToSeconds(millisecond));
    }

    public void setCurrentTime(int millisecond) {
        this.nCurrentTime = millisecond;
        // Rounds to the nearest second: 1499 ms shows as 1 s, 1500 ms as 2 s.
        strCurrentTime = AudioUtils.formatDuration((int) (millisecond / 1000.0 + 0.5));
        // The play position follows the time, so setTotalWaveTime must come first for the position
        // to be non-zero.
        mCurrentPlayPos = timeToPosition(millisecond);
    }

    public int getPlayFinish() {
        return playFinish;
    }

    public void setPlayFinish(int playFinish) {
        this.playFinish = playFinish;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Inset taken off the width and height when placing the centre guide line in onDraw.
     */
    private int line_offset;

    public int getLine_offset() {
        return line_offset;
    }

    public void setLine_offset(int line_offset) {
        this.line_offset = line_offset;
    }

    public boolean hasSoundFile() {
        return mSoundFile != null;
    }

    /**
     * Marks the data complete and rebuilds the zoom tables, which also resets the zoom level to 1;
     * heights are cleared so the next onDraw rescales them.
     */
    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;
        mSampleRate = mSoundFile.getSampleRate();
        mSamplesPerFrame = mSoundFile.getSamplesPerFrame();
        readProgress = 1.0f;
        computeDoublesForAllZoomLevels();
        mHeightsAtThisZoomLevel = null;
    }

    public void updateSoundFileData(SoundFile soundFile, int expectedFrames) {
        readProgress = 0.0f;
        nExpectedFrames = expectedFrames;
        mSoundFile = soundFile;
        mSampleRate = mSoundFile.getSampleRate();
        mSamplesPerFrame = mSoundFile.getSamplesPerFrame();
        // While a drag is in progress the old tables stay in place; the next call after the finger
        // lifts picks up the new frames.
        if (!isDragging) {
            computeDoublesForAllZoomLevels();
            mHeightsAtThisZoomLevel = null;
        }
    }

    public void setListMarkPoint(List<FlagModel> list) {
        this.listMarkPoint = list;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * Steps one level at a time so each step scales the selection and offset as zoomIn or zoomOut
     * do.
     */
    public void setZoomLevel(int zoomLevel) {
        while (mZoomLevel > zoomLevel) {
            zoomIn();
        }
        while (mZoomLevel < zoomLevel) {
            zoomOut();
        }
    }

    public boolean canZoomIn() {
        return (mZoomLevel > 0);
    }

    /**
     * Lower levels are finer: level 0 has twice the entries of level 1.
     */
    public void zoomIn() {
        if (canZoomIn()) {
            mZoomLevel--;
            mSelectionStart *= 2;
            mSelectionEnd *= 2;
            mHeightsAtThisZoomLevel = null;
            // Keeps the point at the view's centre in place: with width 400 and offset 100 the
            // centre 300 becomes 600 at twice the scale, so the offset becomes 400.
            int offsetCenter = (mOffset + (getMeasuredWidth() / 2)) * 2;
            mOffset = offsetCenter - (getMeasuredWidth() / 2);
            if (mOffset < 0)
                mOffset = 0;
            invalidate();
        }
    }

    public boolean canZoomOut() {
        // Only levels 0 and 1 are filled and mNumZoomLevels is 2, so zooming out stops at level 1.
        return (mZoomLevel < mNumZoomLevels - 1);
    }

    public void zoomOut() {
        if (canZoomOut()) {
            mZoomLevel++;
            mSelectionStart /= 2;
            mSelectionEnd /= 2;
            // Halves the centre point: width 400 and offset 400 give centre 600, now 300, so the
            // offset becomes 100; a result below 0 is clamped.
            int offsetCenter = (mOffset + (getMeasuredWidth() / 2)) / 2;
            mOffset = offsetCenter - (getMeasuredWidth() / 2);
            if (mOffset < 0)
                mOffset = 0;
            mHeightsAtThisZoomLevel = null;
            invalidate();
        }
    }

    /**
     * While data is still streaming in, nExpectedFrames is the length, so positions keep a fixed
     * scale. Once setSoundFile marks the file complete, the length of the current zoom level is
     * used.
     */
    public int maxPos() {
        if (mLenByZoomLevel == null) {
            return nExpectedFrames;
        } else {
            if (readProgress != 1f) {
                return nExpectedFrames;
            } else {
                // Level 0 reports twice the frame count, so the same position points at a
                // different frame after zooming.
                return mLenByZoomLevel[mZoomLevel];
            }
        }
    }

    /**
     * Rounds to the nearest frame: at 44100 Hz with 1152 samples per frame, 2 s is 76.56 frames
     * and gives 77.
     */
    public int secondsToFrames(double seconds) {
        return (int) (1.0 * seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    public int secondsToPixels(double seconds) {
        // These conversions read mZoomFactorByZoomLevel, which exists only after a sound file has
        // been set; at level 0 the same 2 s gives 153 pixels.
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return (int) (z * seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return pixels * (double) mSamplesPerFrame / (z * mSampleRate);
    }

    public int millisecsToPixels(int msecs) {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return (int) ((msecs * 1.0 * mSampleRate * z) / (1000.0 * mSamplesPerFrame) + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        // Inverse of millisecsToPixels, also rounded: at level 1 with the rates above, 77 pixels
        // is about 2011 ms.
        return (int) (((pixels * (1000.0 * mSamplesPerFrame) / (mSampleRate * z))) + 0.5);
    }

    public int pixelsToMillisecsTotal() {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        // Gives the whole file's length in milliseconds from its fractional frame count,
        // independent of zoom.
        return (int) (((mSoundFile.getNumFramesFloat() * (1000.0 * mSamplesPerFrame) / mSampleRate)) + 0.5);
    }

    /**
     * Values are stored as given; nothing here clamps them or redraws.
     */
    public void setParameters(int start, int end, int offset) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mOffset = offset;
    }

    public int getStart() {
        return mSelectionStart;
    }

    public int getEnd() {
        return mSelectionEnd;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    /**
     * Heights depend on view size, so this clears them for onDraw to rebuild; text size scales
     * with density, so 12 at density 2.0 becomes 24.
     */
    public void recomputeHeights(float density) {
        mHeightsAtThisZoomLevel = null;
        mDensity = density;
        mTimecodePaint.setTextSize((int) (12 * density));
        invalidate();
    }

    protected void drawWaveformLine(Canvas canvas, int x, int y0, int y1, Paint paint) {
        int maxPos = maxPos();
        // Spreads maxPos positions over the width: width 720 and maxPos 1440 give 0.5 pixel per
        // position.
        float nCount = (float) getMeasuredWidth() / maxPos;
        int nX = (int) (x * nCount);
        canvas.drawLine(nX, y0, (int) (nCount * x), y1, paint);
    }

    protected void drawWaveformLineH(Canvas canvas, int y, int x0, int x1, Paint paint, float nCount) {
        // nCount scales the row; onDraw always passes 1, so the row is y itself.
        canvas.drawLine(x0, (int) (y * nCount), x1, (int) (y * nCount), paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // Bottom end of the centre guide line.
        int lastline_offset = measuredHeight - line_offset;
        final int nDragStopHeight;
        if (nDrawStyle == DRAW_STYLE_VER) {
            // The now line sits 7/18 of the way down: height 1800 puts it at row 700.
            nDragStopHeight = (int) (measuredHeight * 7 / 18.0);
        } else if (nDrawStyle == DRAW_STYLE_HOR) {
            nDragStopHeight = (int) (measuredWidth * 7 / 18.0);
        } else {
            nDragStopHeight = 0;
        }
        // Filling black on every pass wipes the previous frame.
        canvas.drawARGB(255, 0, 0, 0);
        int nPaintStopY = 0;
        drawPosMap.clear();
        // State 1 drops the sound file and its tables once and returns to 0, so this pass draws
        // only the black background and later passes no wave until new data comes.
        if (state == 1) {
            mSoundFile = null;
            mLenByZoomLevel = null;
            mHeightsAtThisZoomLevel = null;
            state = 0;
        } else {
            int nSampled = 0;
            // The wave's cross-section spans the width in vertical style, so heights are scaled to
            // it; horizontal style uses the height.
            if (nDrawStyle == DRAW_STYLE_HOR) {
                nSampled = getMeasuredHeight();
            } else {
                nSampled = getMeasuredWidth();
            }
            // background
            int nTotalLength = 0;
            if (nDrawStyle == DRAW_STYLE_HOR) {
                nTotalLength = getMeasuredWidth();
            } else {
                nTotalLength = getMeasuredHeight();
            }
            if (nDrawStyle == DRAW_STYLE_VER) {
                for (int i = 0; i < nTotalLength; i++) {
                    // Offsetting by the play position makes the ticks scroll with the wave.
                    drawScaleLineH(i + mCurrentPlayPos, canvas, i, mUnselectedBkgndLinePaint, 1);
                }
            } else if (nDrawStyle == DRAW_STYLE_HOR) {
                for (int i = 0; i < nTotalLength; i++) {
                    drawScaleLineV(i + mCurrentPlayPos, canvas, i, mUnselectedBkgndLinePaint, 1);
                }
            }
            // Heights are rebuilt lazily here after any change cleared them; they stay null
            // without a sound file.
            if (mHeightsAtThisZoomLevel == null)
                computeIntsForThisZoomLevel(nSampled);
            if (mHeightsAtThisZoomLevel != null) {
                int nShowY = 0;
                int nShowStartIndex = 0;
                Paint paint = mSelectedLinePaint;
                paint.setStrokeWidth(1f);
                int start = 0;
                int end = 0;
                float heightY = 0;
                // Frames already passed end at the now line. With the position at 300 and the line
                // at 700, frames 0 to 299 start near row 400; with the position at 1000, frames
                // 300 to 999 fill rows from 0.
                if ((mCurrentPlayPos * 1.0f) < nDragStopHeight) {
                    start = 0;
                    heightY = nDragStopHeight - (mCurrentPlayPos * 1.0f);
                    nShowY = (int) (heightY / 1f);
                    end = mCurrentPlayPos;
                    nShowStartIndex = (int) (nDragStopHeight / 1f - mCurrentPlayPos);
                } else {
                    start = (int) (mCurrentPlayPos - nDragStopHeight / 1f);
                    end = mCurrentPlayPos;
                    nShowY = 0;
                }
                if (nDrawStyle == DRAW_STYLE_VER) {
                    nPaintStopY = drawPartWaveLineH(paint, canvas, start, end, nShowY, 1,
                            nShowStartIndex);
                } else if (nDrawStyle == DRAW_STYLE_HOR) {
                    nPaintStopY = drawPartWaveLineV(paint, canvas, start, end, nShowY, 1,
                            nShowStartIndex);
                }
                paint = mUnselectedLinePaint;
                paint.setStrokeWidth(1f);
                start = mCurrentPlayPos;
                end = maxPos();
                // Frames ahead run from the play position until the view's bottom or maxPos,
                // whichever comes first: height 1800 with the line at 700 shows at most 1100
                // frames.
                int nBottomDistance = measuredHeight - nDragStopHeight;
                if (mCurrentPlayPos + nBottomDistance / 1f < maxPos()) {
                    end = (int) (mCurrentPlayPos + nBottomDistance / 1f);
                }
                if (nDrawStyle == DRAW_STYLE_VER) {
                    // Continues from the row where the passed part stopped and returns the row
                    // reached after the last frame drawn.
                    nPaintStopY = drawPartWaveLineH(paint, canvas, start, end, nPaintStopY, 1,
                            nDragStopHeight);
                } else if (nDrawStyle == DRAW_STYLE_HOR) {
                    nPaintStopY = drawPartWaveLineV(paint, canvas, start, end, nPaintStopY, 1,
                            nDragStopHeight);
                }
            }
            Paint paint = new Paint();
            paint.setColor(0xffffffff);
            paint.setStrokeWidth(3.0f);
            paint.setTextAlign(Paint.Align.LEFT);
            // This paint serves the time labels and the marker timestamps.
            paint.setTextSize(getResources().getDimension(R.dimen.custom_time_size));
            paint.setAntiAlias(true);
            paintLine = new Paint();
            paintLine.setColor(Color.rgb(255, 0, 0));
            paintLine.setStrokeWidth(2f);
            if (nDrawStyle == DRAW_STYLE_VER) {
                canvas.drawLine(10, nDragStopHeight + 1, measuredWidth / 2, nDragStopHeight + 1, paintLine);
                // The end line sits 4% above the bottom, or higher where the wave ends sooner.
                int nRecordStopPos = (int) (measuredHeight - measuredHeight * 0.04);
                if (nRecordStopPos > nPaintStopY) {
                    nRecordStopPos = nPaintStopY;
                }
                int minEndGap = (int) (measuredHeight * 0.04);
                if (nTotalTimemilSecond == 0) {
                } else if (nRecordStopPos - nDragStopHeight > minEndGap) {
                    canvas.drawLine(10, nRecordStopPos, measuredWidth / 2, nRecordStopPos, paintLine);
                }
                paintLine.setColor(Color.rgb(45, 188, 227));
                Path path = new Path();
                // Arrow size is 0.7% of the height: height 1800 gives a unit of 12 and a pentagon
                // from x 12 to its tip at x 60 on the now line.
                int arrowUnit = (int) (measuredHeight * 0.007);
                path.moveTo(arrowUnit, nDragStopHeight - arrowUnit);
                path.lineTo(arrowUnit * 4, nDragStopHeight - arrowUnit);
                path.lineTo(arrowUnit * 5, nDragStopHeight);
                path.lineTo(arrowUnit * 4, nDragStopHeight + arrowUnit);
                path.lineTo(arrowUnit, nDragStopHeight + arrowUnit);
                path.close();
                canvas.drawPath(path, paintLine);
                canvas.drawText(strCurrentTime, arrowUnit, (float) (nDragStopHeight + arrowUnit * 4.5), paint);
                if (nTotalTimemilSecond == 0) {
                } else if (nRecordStopPos - nDragStopHeight > minEndGap) {
                    canvas.drawText(strTotalTime, arrowUnit, (float) (nRecordStopPos + arrowUnit * 4.5), paint);
                }
            } else if (nDrawStyle == DRAW_STYLE_HOR) {
            }
            // center line
            Paint linePaint = new Paint();
            float middle = 0;
            middle = (measuredWidth - line_offset);
            linePaint.setStrokeWidth(4f);
            linePaint.setColor(Color.rgb(180, 180, 180));
            if (nDrawStyle == DRAW_STYLE_VER) {
                // Vertical guide centred in the width less line_offset, running from the top down
                // to the height less line_offset.
                canvas.drawLine(line_offset / 2 + middle * 0.5f, 0, line_offset / 2 + middle * 0.5f, lastline_offset, linePaint);
            } else if (nDrawStyle == DRAW_STYLE_HOR) {
                canvas.drawLine(0, (line_offset / 2 + (measuredHeight - line_offset) * 0.5f), measuredWidth - line_offset, line_offset / 2 + (measuredHeight - line_offset) * 0.5f, linePaint);
            }
            // marker points
            if (listMarkPoint == null) {
            } else if (nTotalTimemilSecond == 0) {
            } else {
                for (int i = 0; i < listMarkPoint.size(); i++) {
                    FlagModel flagModel = listMarkPoint.get(i);
                    int nPos = timeToPosition(flagModel.getnFlagTimeStamp());
                    int x = measuredWidth / 2;
                    // A marker is drawn only if its frame was painted this pass; it sits at the
                    // centre column on the row recorded for that frame.
                    if (drawPosMap.containsKey(nPos)) {
                        int y = drawPosMap.get(nPos).y;
                        String strTime = AudioUtils.formatDuration(AudioUtils.millisToSeconds(flagModel.getnFlagTimeStamp()));
                        // Ring sizes scale with height: 0.67% of 1800 gives 12, so rings of radius
                        // 24, 14 and 12.
                        int nDistance = (int) (measuredHeight * 0.0067);
                        circlePaint.setColor(Color.rgb(234, 180, 76));
                        canvas.drawCircle(x, y, nDistance * 2, circlePaint);
                        circlePaint.setColor(Color.rgb(196, 96, 123));
                        canvas.drawCircle(x, y, nDistance + 2, circlePaint);
                        circlePaint.setColor(Color.rgb(243, 243, 243));
                        canvas.drawCircle(x, y, nDistance, circlePaint);
                        canvas.drawText(strTime, x + nDistance * 2, (float) (nDistance * 1.5 + y), paint);
                    }
                }
            }
        }
    }

    private int drawScaleLineH(int nEditHeight, Canvas canvas, int i, Paint paint, float nCount) {
        // Ticks every 20 units and longer ones every 100: with the position at 30, row 70 gets a
        // long tick of 10% of the width on both edges and row 50 a short 5% one.
        if (nEditHeight % 20 == 0) {
            int measuredWidth = getMeasuredWidth();
            int xPlus = (int) (measuredWidth * 0.05);
            paint.setStrokeWidth(2f);
            if (nEditHeight % 100 == 0) {
                xPlus = xPlus * 2;
                paint.setStrokeWidth(3f);
            }
            canvas.drawLine(0, (int) (i * nCount), xPlus, (int) (i * nCount), paint);
            canvas.drawLine(measuredWidth - xPlus, (int) (i * nCount), measuredWidth, (int) (i * nCount), paint);
        }
        return nEditHeight;
    }

    private int drawScaleLineV(int nEditHeight, Canvas canvas, int i, Paint paint, float nCount) {
        // Same ruler as drawScaleLineH, turned so the ticks stand at the top and bottom edges.
        if (nEditHeight % 20 == 0) {
            int measuredHeight = getMeasuredHeight();
            int xPlus = (int) (measuredHeight * 0.05);
            paint.setStrokeWidth(2f);
            if (nEditHeight % 100 == 0) {
                xPlus = xPlus * 2;
                paint.setStrokeWidth(3f);
            }
            canvas.drawLine((int) (i * nCount), 0, (int) (i * nCount), xPlus, paint);
            canvas.drawLine((int) (i * nCount), measuredHeight - xPlus, (int) (i * nCount), measuredHeight, paint);
        }
        return nEditHeight;
    }

    /**
     * Draws frames from nStartPos up to i, exclusive, as horizontal strokes centred on the width,
     * one row each, and records each frame's point in drawPosMap.
     */
    private int drawPartWaveLineH(Paint paint, Canvas canvas, int nStartPos, int i, int nShowY, float nCount,
                                  int nShowStartIndex) {
        int middle = getMeasuredWidth() / 2;
        paint.setStrokeWidth(nCount);
        for (; nStartPos < i; nStartPos++) {
            drawPosMap.put(nStartPos, new Point(middle, nShowY));
            // Positions beyond the computed heights, such as those counted toward nExpectedFrames
            // while streaming, are recorded but not drawn.
            if (nStartPos < mHeightsAtThisZoomLevel.length) {
                drawWaveformLineH(canvas, nShowY, middle - mHeightsAtThisZoomLevel[nStartPos], middle
                        + 1 + mHeightsAtThisZoomLevel[nStartPos], paint, nCount);
            }
            // After the first frame, rows come from nShowStartIndex, which counts up by one per
            // frame.
            nShowY = (int) (nShowStartIndex * nCount + 0.5);
            nShowStartIndex++;
        }
        return nShowY;
    }

    /**
     * Horizontal-style twin: frames become vertical strokes centred on the height, one column per
     * frame.
     */
    private int drawPartWaveLineV(Paint paint, Canvas canvas, int nStartPos, int i, int nShowY, float nCount,
                                  int nShowStartIndex) {
        int middle = getMeasuredHeight() / 2;
        paint.setStrokeWidth(nCount);
        for (; nStartPos < i; nStartPos++) {
            drawPosMap.put(nStartPos, new Point(middle, nShowY));
            if (nStartPos < mHeightsAtThisZoomLevel.length) {
                canvas.drawLine((int) (nShowY * nCount), middle - mHeightsAtThisZoomLevel[nStartPos],
                        (int) (nShowY * nCount), middle + 1 + mHeightsAtThisZoomLevel[nStartPos], paint);
            }
            nShowY = (int) (nShowStartIndex * nCount + 0.5);
            nShowStartIndex++;
        }
        return nShowY;
    }

    private int timeToPosition(int nTime) {
        int nNowPos = 0;
        if (nTotalTimemilSecond > 0) {
            // Proportional mapping: 2500 ms of 10000 ms with maxPos 500 gives position 125;
            // results are clamped to 0..maxPos.
            nNowPos = (int) (nTime / (nTotalTimemilSecond * 1.0) * maxPos());
        } else {
            nNowPos = 0;
        }
        if (nNowPos > maxPos()) {
            nNowPos = maxPos();
        }
        if (nNowPos < 0) {
            nNowPos = 0;
        }
        return nNowPos;
    }

    /**
     * Inverse of timeToPosition, and 0 while the total time is unknown.
     */
    private int positionToTime(int nPos) {
        int nTime = 0;

        if (nTotalTimemilSecond != 0) {
            // Position 125 of 500 with 10000 ms total gives back 2500 ms.
            nTime = (int) ((nPos / (maxPos() * 1.0)) * nTotalTimemilSecond);
        }
        return nTime;

    }

    /**
     * Moves the play position by a signed number of frames and clamps it; setCurrentTime then
     * rebuilds the time label and sets the position again from that time. Always returns true.
     */
    public boolean updateShowZoomPosition(int nAddSpec) {
        mCurrentPlayPos += nAddSpec;
        if (mCurrentPlayPos > maxPos()) {
            mCurrentPlayPos = maxPos();
        }
        if (mCurrentPlayPos < 0) {
            mCurrentPlayPos = 0;
        }
        setCurrentTime(positionToTime(mCurrentPlayPos));
        return true;
    }

    private Runnable updateRunnable;

    /**
     * First step after 500 ms, then one frame every 200 ms. While dragging it reposts without
     * moving, and it reposts itself on every run. A new call replaces the running one.
     */
    public void updateThread() {
        removeCallbacks(updateRunnable);
        postDelayed(updateRunnable = new Runnable() {

            @Override
            public void run() {
                // One frame per step, so the wave advances five frames a second on screen.
                int nAddSpec = 1;
                if (!isDragging) {
                    if (updateShowZoomPosition(nAddSpec)) {
                        invalidate();
                        postDelayed(this, 200);
                    }
                } else {
                    postDelayed(this, 200);
                }
            }
        }, 500);
    }

    /**
     * Turns frame gains into 0..1 values: it smooths them, scales them into a 0..255 histogram,
     * cuts the quietest and loudest tails, then stretches the rest.
     */
    private void computeDoublesForAllZoomLevels() {
        int numFrames = mSoundFile.getNumFrames();
        int[] frameGains = mSoundFile.getFrameGains();
        double[] smoothedGains = new double[numFrames];
        if (numFrames == 1) {
            smoothedGains[0] = frameGains[0];
        } else if (numFrames == 2) {
            smoothedGains[0] = frameGains[0];
            smoothedGains[1] = frameGains[1];
        } else if (numFrames > 2) {
            // Each inner frame averages itself with both neighbours; the two end frames average
            // with their single neighbour.
            smoothedGains[0] = (frameGains[0] / 2.0) + (frameGains[1] / 2.0);
            for (int i = 1; i < numFrames - 1; i++) {
                smoothedGains[i] = (frameGains[i - 1] / 3.0) + (frameGains[i] / 3.0) + (frameGains[i + 1] / 3.0);
            }
            smoothedGains[numFrames - 1] = (frameGains[numFrames - 2] / 2.0) + (frameGains[numFrames - 1] / 2.0);
        }
        // Starting at 1.0 keeps the divisor above zero for silent files.
        double maxGain = 1.0;
        for (int i = 0; i < numFrames; i++) {
            if (smoothedGains[i] > maxGain) {
                maxGain = smoothedGains[i];
            }
        }
        double scaleFactor = 1.0;
        if (maxGain > 255.0) {
            // Only gains above 255 are scaled down; a peak of 510 halves all gains.
            scaleFactor = 255 / maxGain;
        }
        // histogram of the gains scaled to 0..255
        int[] histogram = new int[256];
        double maxScaledGain = 0.0;
        for (int i = 0; i < numFrames; i++) {
            int smoothedGain = (int) (smoothedGains[i] * scaleFactor);
            if (smoothedGain < 0)
                smoothedGain = 0;
            if (smoothedGain > 255)
                smoothedGain = 255;
            if (smoothedGain > maxScaledGain)
                maxScaledGain = smoothedGain;
            histogram[smoothedGain]++;
        }
        // lower cutoff skips the quietest 5% of frames, upper cutoff the loudest 1%
        double minGain = 0;
        int sum = 0;
        // With 1000 frames the lower cutoff moves past bins holding 50 frames of the quietest;
        // under 20 frames it stays at 0.
        while (minGain < 255 && sum < numFrames / 20) {
            sum += histogram[(int) minGain];
            minGain++;
        }
        double maxGainFiltered = maxScaledGain;
        sum = 0;
        // Same with 1% from the top: 1000 frames skip about 10 of the loudest; the loop never goes
        // below 2.
        while (maxGainFiltered > 2 && sum < numFrames / 100) {
            sum += histogram[(int) maxGainFiltered];
            maxGainFiltered--;
        }
        // Low ceilings are lifted, which keeps quiet recordings short on screen: up to 50 becomes
        // 80, above 50 and below 120 becomes 142, and higher ones get 10 added.
        if (maxGainFiltered <= 50) {
            maxGainFiltered = 80;
        } else {
            if (maxGainFiltered > 50 && maxGainFiltered < 120) {
                maxGainFiltered = (int) (80 * 1.78);
            } else {
                maxGainFiltered += 10;
            }
        }
        double[] gainsDouble = new double[numFrames];
        double range = maxGainFiltered - minGain;
        for (int i = 0; i < numFrames; i++) {
            // Maps minGain to 0 and the ceiling to 1; minGain 10 and ceiling 142 put a scaled gain
            // of 76 at 0.5.
            double value = (smoothedGains[i] * scaleFactor - minGain) / range;
            if (value < 0.0)
                value = 0.0;
            if (value > 1.0)
                value = 1.0;
            gainsDouble[i] = value;
        }
        // Arrays have room for five levels but only levels 0 and 1 are filled.
        mNumZoomLevels = 2;
        mLenByZoomLevel = new int[5];
        mZoomFactorByZoomLevel = new double[5];
        mValuesByZoomLevel = new double[5][];
        mLenByZoomLevel[0] = numFrames * 2;
        System.out.println("ssnum" + numFrames);
        mZoomFactorByZoomLevel[0] = 2.0;
        mValuesByZoomLevel[0] = new double[mLenByZoomLevel[0]];
        if (numFrames > 0) {
            mValuesByZoomLevel[0][0] = 0.5 * gainsDouble[0];
            mValuesByZoomLevel[0][1] = gainsDouble[0];
        }
        for (int i = 1; i < numFrames; i++) {
            // Level 0 places the midpoint between each frame and the one before ahead of the frame
            // itself: values 0.2 and 0.6 become 0.1, 0.2, 0.4, 0.6.
            mValuesByZoomLevel[0][2 * i] = 0.5 * (gainsDouble[i - 1] + gainsDouble[i]);
            mValuesByZoomLevel[0][2 * i + 1] = gainsDouble[i];
        }
        mLenByZoomLevel[1] = numFrames;
        mValuesByZoomLevel[1] = new double[mLenByZoomLevel[1]];
        mZoomFactorByZoomLevel[1] = 1.0;
        for (int i = 0; i < mLenByZoomLevel[1]; i++) {
            mValuesByZoomLevel[1][i] = gainsDouble[i];
        }
        // Each rebuild resets to level 1 and marks the view initialized.
        mZoomLevel = 1;
        mInitialized = true;
    }

    public int[] computeIntsForThisZoomLevel(int nHeight) {
        // Heights fit half the cross-section less one, at least 1: width 720 gives 359, so a value
        // of 0.5 becomes 179 and is drawn 179 pixels each side of the middle.
        nHeight = (nHeight / 2) - 1;
        if (nHeight < 1) {
            nHeight = 1;
        }
        if (mLenByZoomLevel == null) {
            // Returns null until a sound file has been processed.
            return null;
        }
        if (mLenByZoomLevel != null) {
            if (mLenByZoomLevel != null && mLenByZoomLevel.length < mZoomLevel) {
                return null;
            }
            mHeightsAtThisZoomLevel = new int[mLenByZoomLevel[mZoomLevel]];
            for (int i = 0; i < mLenByZoomLevel[mZoomLevel]; i++) {
                mHeightsAtThisZoomLevel[i] = (int) (mValuesByZoomLevel[mZoomLevel][i] * nHeight);
            }
        }
        return mHeightsAtThisZoomLevel;
    }

    public boolean isDraggingView() {
        return isDragging;
    }

    public interface WaveMoveActionListener {
        void onTouchDown(int position);

        void onTouchUp(int position);

        void onTouchMove(int position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Any touch makes the view focusable and takes focus.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                actionY = event.getY();
                isDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, which advances the position; a 30 px upward
                // move steps 30 frames forward.
                int nRoll = (int) (actionY - event.getY());
                int nLimit = 1;
                if (isDragging) {
                    // Moves of one pixel or less are dropped while actionY still updates, so very
                    // slow drags move nothing.
                    if (Math.abs(nRoll) > nLimit) {
                        updateShowZoomPosition(nRoll);
                        postInvalidate();
                    }
                }
                actionY = event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                if (waveMoveActionListener != null) {
                    // On release the listener gets the time in milliseconds for the new position.
                    waveMoveActionListener.onTouchUp(positionToTime(mCurrentPlayPos));
                }
                break;
        }
        // Returning true consumes every event, so the view keeps receiving the rest of each
        // gesture.
        return true;
    }

    private WaveMoveActionListener waveMoveActionListener = null;

    public void setActionListener(WaveMoveActionListener actionListener) {
        this.waveMoveActionListener = actionListener;
    }
}
