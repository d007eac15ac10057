// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which no registry here serves,
// written for this project: only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A plain line chart. Each draw works out the x range (the x axis minimum/maximum where set,
 * otherwise the data's) and a y range per side (that axis's minimum/maximum where set, otherwise
 * the data scaled against it), then draws the grid, each data set's line clipped to the plot
 * area, and the axis labels from the axes' value formatters. There is no touch handling; the
 * touch, drag, scale and zoom switches do nothing.
 */
public class LineChart extends View {

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private LineData mData;

    private boolean mDrawGridBackground = false;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint();
    private final Path mPath = new Path();
    private final RectF mContent = new RectF();
    private float mDensity = 1f;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStrokeWidth(Math.max(1f, mDensity / 2f));
        mTextPaint.setTextSize(10f * mDensity);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(0xFFF0F0F0);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Replaces the data; call invalidate() to redraw. */
    public void setData(LineData data) {
        mData = data;
    }

    public LineData getData() {
        return mData;
    }

    public void setTouchEnabled(boolean enabled) {
        // no touch handling in this stand-in
    }

    public void setDragEnabled(boolean enabled) {
        // no touch handling in this stand-in
    }

    public void setScaleEnabled(boolean enabled) {
        // no touch handling in this stand-in
    }

    public void setPinchZoom(boolean enabled) {
        // no touch handling in this stand-in
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        // no touch handling in this stand-in
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float pad = 5f * mDensity;
        float textHeight = mTextPaint.getFontSpacing();

        float[] xRange = range(mXAxis, null);
        float[] leftRange = range(mAxisLeft, YAxis.AxisDependency.LEFT);
        float[] rightRange = range(mAxisRight, YAxis.AxisDependency.RIGHT);
        float[] xTicks = mXAxis.computeTicks(xRange[0], xRange[1]);
        float[] leftTicks = mAxisLeft.computeTicks(leftRange[0], leftRange[1]);
        float[] rightTicks = mAxisRight.computeTicks(rightRange[0], rightRange[1]);

        // Room around the plot for labels and the legend.
        float left = getPaddingLeft() + pad + outsideLabelWidth(mAxisLeft, leftTicks);
        float right = getWidth() - getPaddingRight() - pad - outsideLabelWidth(mAxisRight, rightTicks);
        float top = getPaddingTop() + pad;
        float bottom = getHeight() - getPaddingBottom() - pad;
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        if (xLabels && mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            bottom -= textHeight;
        } else if (xLabels) {
            top += textHeight;
        }
        boolean legend = mLegend.isEnabled() && hasLegendLabels();
        if (legend) {
            top += textHeight;
        }
        if (right <= left || bottom <= top) {
            return;
        }
        mContent.set(left, top, right, bottom);

        if (mDrawGridBackground) {
            canvas.drawRect(mContent, mBackgroundPaint);
        }
        drawGrid(canvas, xRange, leftRange, rightRange, xTicks, leftTicks, rightTicks);
        drawDataSets(canvas, xRange, leftRange, rightRange);
        if (xLabels) {
            drawXLabels(canvas, xRange, xTicks);
        }
        drawYLabels(canvas, mAxisLeft, leftRange, leftTicks);
        drawYLabels(canvas, mAxisRight, rightRange, rightTicks);
        if (legend) {
            drawLegend(canvas, getPaddingTop() + pad);
        }
        drawDescription(canvas, pad);
    }

    /** [min, max] of an axis: the set limits, otherwise the data's (for y, only its sets). */
    private float[] range(com.github.mikephil.charting.components.AxisBase axis,
                          YAxis.AxisDependency dependency) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        if (mData != null) {
            for (ILineDataSet set : mData.getDataSets()) {
                if (set.getEntryCount() == 0) {
                    continue;
                }
                if (dependency == null) {
                    min = Math.min(min, set.getXMin());
                    max = Math.max(max, set.getXMax());
                } else if (set.getAxisDependency() == dependency) {
                    min = Math.min(min, set.getYMin());
                    max = Math.max(max, set.getYMax());
                }
            }
        }
        if (min > max) { // no data
            min = 0f;
            max = 1f;
        }
        if (axis.isAxisMinCustom()) {
            min = axis.getAxisMinimum();
        }
        if (axis.isAxisMaxCustom()) {
            max = axis.getAxisMaximum();
        }
        if (max <= min) {
            // A flat range still needs some height (or width) to map onto.
            if (axis.isAxisMaxCustom() && !axis.isAxisMinCustom()) {
                min = max - 1f;
            } else {
                max = min + 1f;
            }
        }
        return new float[] {min, max};
    }

    private float outsideLabelWidth(YAxis axis, float[] ticks) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()
                || axis.getLabelPosition() != YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            return 0f;
        }
        float width = 0f;
        for (float t : ticks) {
            width = Math.max(width, mTextPaint.measureText(axis.getFormattedLabel(t)));
        }
        return width > 0f ? width + 5f * mDensity : 0f;
    }

    private float toPixelX(float x, float[] xRange) {
        return mContent.left + (x - xRange[0]) / (xRange[1] - xRange[0]) * mContent.width();
    }

    private float toPixelY(float y, float[] yRange) {
        return mContent.bottom - (y - yRange[0]) / (yRange[1] - yRange[0]) * mContent.height();
    }

    private void drawGrid(Canvas canvas, float[] xRange, float[] leftRange, float[] rightRange,
                          float[] xTicks, float[] leftTicks, float[] rightTicks) {
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mGridPaint.setColor(mXAxis.getGridColor());
            for (float t : xTicks) {
                float px = toPixelX(t, xRange);
                canvas.drawLine(px, mContent.top, px, mContent.bottom, mGridPaint);
            }
        }
        // Horizontal lines come from the left axis, or from the right one if the left is off.
        YAxis yAxis = mAxisLeft.isEnabled() ? mAxisLeft : mAxisRight;
        float[] yRange = yAxis == mAxisLeft ? leftRange : rightRange;
        float[] yTicks = yAxis == mAxisLeft ? leftTicks : rightTicks;
        if (yAxis.isEnabled() && yAxis.isDrawGridLinesEnabled()) {
            mGridPaint.setColor(yAxis.getGridColor());
            for (float t : yTicks) {
                float py = toPixelY(t, yRange);
                canvas.drawLine(mContent.left, py, mContent.right, py, mGridPaint);
            }
        }
    }

    private void drawDataSets(Canvas canvas, float[] xRange, float[] leftRange, float[] rightRange) {
        if (mData == null) {
            return;
        }
        canvas.save();
        canvas.clipRect(mContent);
        for (ILineDataSet set : mData.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float[] yRange = set.getAxisDependency() == YAxis.AxisDependency.RIGHT
                    ? rightRange : leftRange;
            mPath.reset();
            float prevX = 0f;
            float prevY = 0f;
            float firstX = 0f;
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float px = toPixelX(e.getX(), xRange);
                float py = toPixelY(e.getY(), yRange);
                if (i == 0) {
                    mPath.moveTo(px, py);
                    firstX = px;
                } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    float midX = (prevX + px) / 2f;
                    mPath.cubicTo(midX, prevY, midX, py, px, py);
                } else {
                    mPath.lineTo(px, py);
                }
                prevX = px;
                prevY = py;
            }
            if (count == 1) {
                // A single point still shows as a short dash.
                mPath.lineTo(prevX + 1f, prevY);
            }

            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(mPath);
                fill.lineTo(prevX, mContent.bottom);
                fill.lineTo(firstX, mContent.bottom);
                fill.close();
                int alpha = Math.max(0, Math.min(255, set.getFillAlpha()));
                mFillPaint.setColor((set.getColor() & 0x00FFFFFF) | (alpha << 24));
                canvas.drawPath(fill, mFillPaint);
            }

            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(set.getLineWidth() * mDensity);
            canvas.drawPath(mPath, mLinePaint);
        }
        canvas.restore();
    }

    private void drawXLabels(Canvas canvas, float[] xRange, float[] xTicks) {
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float baseline = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? mContent.bottom - fm.ascent + 2f * mDensity
                : mContent.top - fm.descent - 2f * mDensity;
        for (float t : xTicks) {
            String label = mXAxis.getFormattedLabel(t);
            if (label != null && label.length() > 0) {
                canvas.drawText(label, toPixelX(t, xRange), baseline, mTextPaint);
            }
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float[] yRange, float[] ticks) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        boolean leftSide = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float gap = 3f * mDensity;
        float x;
        if (leftSide) {
            x = outside ? mContent.left - gap : mContent.left + gap;
            mTextPaint.setTextAlign(outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
        } else {
            x = outside ? mContent.right + gap : mContent.right - gap;
            mTextPaint.setTextAlign(outside ? Paint.Align.LEFT : Paint.Align.RIGHT);
        }
        mTextPaint.setColor(axis.getTextColor());
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float centre = -(fm.ascent + fm.descent) / 2f;
        for (float t : ticks) {
            String label = axis.getFormattedLabel(t);
            if (label != null && label.length() > 0) {
                canvas.drawText(label, x, toPixelY(t, yRange) + centre, mTextPaint);
            }
        }
    }

    private boolean hasLegendLabels() {
        if (mData == null) {
            return false;
        }
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getLabel() != null && set.getLabel().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** One row at the top: a colour square and the label of each labelled set. */
    private void drawLegend(Canvas canvas, float top) {
        mTextPaint.setColor(mLegend.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float baseline = top - fm.ascent;
        float box = mTextPaint.getTextSize() * 0.8f;
        float x = mContent.left;
        for (ILineDataSet set : mData.getDataSets()) {
            String label = set.getLabel();
            if (label == null || label.length() == 0) {
                continue;
            }
            mFillPaint.setColor(set.getColor());
            canvas.drawRect(x, baseline - box, x + box, baseline, mFillPaint);
            x += box + 4f * mDensity;
            canvas.drawText(label, x, baseline, mTextPaint);
            x += mTextPaint.measureText(label) + 10f * mDensity;
        }
    }

    private void drawDescription(Canvas canvas, float pad) {
        String text = mDescription.getText();
        if (!mDescription.isEnabled() || text == null || text.length() == 0) {
            return;
        }
        mTextPaint.setColor(mDescription.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(text, mContent.right - pad, mContent.bottom - pad, mTextPaint);
    }
}
