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

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A plain line chart over the x axis's and the left axis's minimum..maximum: the grid of both
 * axes, each data set's line clipped to the plot area, and the x labels from the x axis's value
 * formatter. This app hides the legend, the description, the y labels and the right axis, so
 * none of them is drawn. There is no touch handling; the touch, drag, scale and zoom switches do
 * nothing.
 */
public class LineChart extends View {

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private LineData mData;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mContent = new RectF();
    private float mDensity = 1f;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStrokeWidth(Math.max(1f, mDensity / 2f));
        mTextPaint.setTextSize(10f * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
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
        // not drawn: this app turns it off
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 5f * mDensity;
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        float labelRoom = xLabels ? mTextPaint.getFontSpacing() : 0f;
        boolean bottomLabels = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        mContent.set(getPaddingLeft() + pad,
                getPaddingTop() + pad + (bottomLabels ? 0f : labelRoom),
                getWidth() - getPaddingRight() - pad,
                getHeight() - getPaddingBottom() - pad - (bottomLabels ? labelRoom : 0f));
        if (mContent.width() <= 0f || mContent.height() <= 0f) {
            return;
        }
        float[] xRange = range(mXAxis);
        float[] yRange = range(mAxisLeft);
        float[] xTicks = mXAxis.computeTicks(xRange[0], xRange[1]);

        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mGridPaint.setColor(mXAxis.getGridColor());
            for (float t : xTicks) {
                float px = toPixel(t, xRange, mContent.left, mContent.width());
                canvas.drawLine(px, mContent.top, px, mContent.bottom, mGridPaint);
            }
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) {
            mGridPaint.setColor(mAxisLeft.getGridColor());
            for (float t : mAxisLeft.computeTicks(yRange[0], yRange[1])) {
                float py = toPixel(t, yRange, mContent.bottom, -mContent.height());
                canvas.drawLine(mContent.left, py, mContent.right, py, mGridPaint);
            }
        }
        drawDataSets(canvas, xRange, yRange);
        if (xLabels) {
            mTextPaint.setColor(mXAxis.getTextColor());
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            float baseline = bottomLabels
                    ? mContent.bottom - fm.ascent + 2f * mDensity
                    : mContent.top - fm.descent - 2f * mDensity;
            for (float t : xTicks) {
                canvas.drawText(mXAxis.getFormattedLabel(t),
                        toPixel(t, xRange, mContent.left, mContent.width()), baseline, mTextPaint);
            }
        }
    }

    /** [min, max] of an axis as set; a flat range gets a width of 1 to map onto. */
    private static float[] range(AxisBase axis) {
        float min = axis.getAxisMinimum();
        return new float[] {min, Math.max(axis.getAxisMaximum(), min + 1f)};
    }

    /** Maps a value in range onto start..start+length pixels. */
    private static float toPixel(float value, float[] range, float start, float length) {
        return start + (value - range[0]) / (range[1] - range[0]) * length;
    }

    private void drawDataSets(Canvas canvas, float[] xRange, float[] yRange) {
        if (mData == null) {
            return;
        }
        canvas.save();
        canvas.clipRect(mContent);
        for (ILineDataSet set : mData.getDataSets()) {
            int count = set.getEntryCount();
            mPath.reset();
            float prevX = 0f;
            float prevY = 0f;
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float px = toPixel(e.getX(), xRange, mContent.left, mContent.width());
                float py = toPixel(e.getY(), yRange, mContent.bottom, -mContent.height());
                if (i == 0) {
                    mPath.moveTo(px, py);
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
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(set.getLineWidth() * mDensity);
            canvas.drawPath(mPath, mLinePaint);
        }
        canvas.restore();
    }
}
