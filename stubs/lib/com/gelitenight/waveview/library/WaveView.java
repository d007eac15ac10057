// Stand-in for the WaveView library (com.gelitenight.waveview), which no registry here serves,
// written for this project: only the members this app calls.
package com.gelitenight.waveview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws water filled up to a level ratio with a sine-wave surface, clipped to a circle or a
 * square, plus an optional border. The behind wave is drawn a quarter period ahead of the front
 * one. Colour 0 leaves a layer transparent.
 */
public class WaveView extends View {

    public enum ShapeType {
        CIRCLE,
        SQUARE
    }

    private float mWaveShiftRatio = 0f;
    private float mWaterLevelRatio = 0.5f;
    private float mAmplitudeRatio = 0.05f;
    private boolean mShowWave = false;
    private int mBehindWaveColor = 0x28FFFFFF;
    private int mFrontWaveColor = 0x3CFFFFFF;
    private ShapeType mShapeType = ShapeType.CIRCLE;

    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final Path mClip = new Path();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mWavePaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(0f);
    }

    public void setBorder(int width, int color) {
        mBorderPaint.setStrokeWidth(width);
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setShapeType(ShapeType shapeType) {
        mShapeType = shapeType;
        invalidate();
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        mBehindWaveColor = behindWaveColor;
        mFrontWaveColor = frontWaveColor;
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        mShowWave = showWave;
        invalidate();
    }

    /** Horizontal shift of the wave, as a fraction of one wave length (0..1). */
    public void setWaveShiftRatio(float waveShiftRatio) {
        mWaveShiftRatio = waveShiftRatio;
        invalidate();
    }

    public float getWaveShiftRatio() {
        return mWaveShiftRatio;
    }

    /** Height of the water, as a fraction of the view height measured from the bottom. */
    public void setWaterLevelRatio(float waterLevelRatio) {
        mWaterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public float getWaterLevelRatio() {
        return mWaterLevelRatio;
    }

    /** Wave amplitude, as a fraction of the view height. */
    public void setAmplitudeRatio(float amplitudeRatio) {
        mAmplitudeRatio = amplitudeRatio;
        invalidate();
    }

    public float getAmplitudeRatio() {
        return mAmplitudeRatio;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float border = mBorderPaint.getStrokeWidth();
        float cx = w / 2f;
        float cy = h / 2f;
        float radius = Math.min(w, h) / 2f;

        if (mShowWave) {
            canvas.save();
            mClip.reset();
            if (mShapeType == ShapeType.CIRCLE) {
                mClip.addCircle(cx, cy, radius - border, Path.Direction.CW);
            } else {
                mClip.addRect(border, border, w - border, h - border, Path.Direction.CW);
            }
            canvas.clipPath(mClip);

            // The behind wave runs a quarter wave length ahead of the front one.
            drawWave(canvas, w, h, mWaveShiftRatio + 0.25f, mBehindWaveColor);
            drawWave(canvas, w, h, mWaveShiftRatio, mFrontWaveColor);
            canvas.restore();
        }

        if (border > 0f) {
            float half = border / 2f;
            if (mShapeType == ShapeType.CIRCLE) {
                canvas.drawCircle(cx, cy, radius - half, mBorderPaint);
            } else {
                canvas.drawRect(half, half, w - half, h - half, mBorderPaint);
            }
        }
    }

    /** Fills from the bottom up to the water level, with one sine period across the width. */
    private void drawWave(Canvas canvas, int w, int h, float shift, int color) {
        if ((color >>> 24) == 0) {
            return; // fully transparent layer
        }
        mWavePaint.setColor(color);
        float baseY = h * (1f - mWaterLevelRatio);
        float amplitude = h * mAmplitudeRatio;
        double twoPi = 2.0 * Math.PI;

        mPath.reset();
        mPath.moveTo(0f, h);
        int step = Math.max(1, w / 60);
        for (int x = 0; x <= w; x += step) {
            float y = baseY + amplitude * (float) Math.sin(twoPi * ((double) x / w + shift));
            mPath.lineTo(x, y);
        }
        float yEnd = baseY + amplitude * (float) Math.sin(twoPi * (1.0 + shift));
        mPath.lineTo(w, yEnd);
        mPath.lineTo(w, h);
        mPath.close();
        canvas.drawPath(mPath, mWavePaint);
    }
}
