/*
 * Controls a collapsible panel that holds a line chart of recent breath counts. The constructor
 * must run initFindViews, then initChartContainerSize, then setChart, because later steps use the
 * views and the list created earlier. A tap on the header toggles the panel between height 0 and a
 * height that is computed once after the first layout. Each addBreathData call stamps the count
 * with the current time, prunes old samples and rebuilds the chart. The chart shows the last 60
 * seconds, and the newest sample sits at x = 60.
 */
package com.veldafen.akoiheart.main.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.model.BreathInfo;
import com.veldafen.akoiheart.utils.AnimationUtil;

import java.util.ArrayList;
import java.util.Date;

public class ChartContainerViewController {
    private final static String TAG = ChartContainerViewController.class.getSimpleName();

    Context mContext;
    View rootView;

    LineChart mChart;
    LinearLayout ll_chart_container;
    RelativeLayout rl_chart_top_btn;
    ImageView iv_up_down;
    TextView tv_movement_val;


    /**
     * Expanded height in pixels. It stays 0 until the first global layout callback sets it, so
     * opening before that animates toward 0.
     */
    private int chartContainerHeight;
    /**
     * Set by openChart and closeChart and reset on first layout; the header tap reads it to choose
     * which one to call.
     */
    private boolean isExpanded = false;

    /**
     * Rebuilt from scratch on every setLineValues call, with one Entry per stored sample.
     */
    ArrayList<Entry> lineValues;

    /**
     * Samples are appended with increasing wall-clock time, so the last element is always the
     * newest; created (and emptied) by setChart.
     */
    ArrayList<BreathInfo> mBreathInfoArray;

    public ChartContainerViewController(Context context, View rootView) {
        mContext = context;
        this.rootView = rootView;

        initFindViews();
        initChartContainerSize();
        setChart();
    }

    private void initFindViews(){
        ll_chart_container = (LinearLayout) rootView.findViewById(R.id.ll_chart_container);
        mChart = (LineChart) rootView.findViewById(R.id.chart);
        rl_chart_top_btn = (RelativeLayout) rootView.findViewById(R.id.rl_chart_top_btn);
        iv_up_down = (ImageView) rootView.findViewById(R.id.iv_up_down);
        tv_movement_val = (TextView) rootView.findViewById(R.id.tv_movement_val);

        // One header serves as both open and close button, so the arrow icon set in openChart and
        // closeChart is the only visible state cue.
        rl_chart_top_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isExpanded){ // 열려 있다면
                    closeChart(); //닫기
                }else{ // 닫려 있다면
                    openChart(); //열기
                }
            }
        });
    }

    private void initChartContainerSize(){
        // The root view has no height before its first layout pass, so the height is computed
        // inside a global layout listener.
        ll_chart_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removing the listener first makes this run once; otherwise every relayout would
                // collapse the panel again.
                ll_chart_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Multiplies before dividing so integer math keeps precision: a root 870 px tall
                // gives 870*135/435 = 270 px.
                chartContainerHeight = rootView.getHeight() * 135 / 435;
                // 처음 차트 컨테이너 사이즈 설정
                isExpanded = false;
                // Forces the panel shut with no animation time, so the view matches isExpanded =
                // false.
                AnimationUtil.collapseH(ll_chart_container, 0, 0);

            }
        });
    }

    public boolean isExpanded(){
        return isExpanded;
    }

    /**
     * The flag flips before the animation starts, so a second tap during the 500 ms animation
     * reverses direction.
     */
    public void closeChart(){
        isExpanded = false;
        AnimationUtil.collapseH(ll_chart_container, 500, 0);
        iv_up_down.setImageResource(R.drawable.arrow_close);
    }

    public void openChart(){
        isExpanded = true;
        AnimationUtil.collapseH(ll_chart_container, 500, chartContainerHeight);
        iv_up_down.setImageResource(R.drawable.arrow_open);
    }

    /**
     * Besides styling the chart, this replaces the sample list, so calling it again drops all
     * stored breaths.
     */
    public void setChart() {

        mBreathInfoArray = new ArrayList<>();

        // no description text
        mChart.getDescription().setEnabled(false);

        // disable touch gestures
        mChart.setTouchEnabled(false);

        // disable scaling and dragging
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);

        mChart.setDrawGridBackground(false);

        mChart.setPinchZoom(false);

        // disable double tap zoom
        mChart.setDoubleTapToZoomEnabled(false);


        // set an alternative background color
        mChart.setBackgroundColor(Color.rgb(255, 255, 255));
        // hide the legend
        Legend l = mChart.getLegend();
        l.setEnabled(false);

        // x-axis covers the last 60 seconds
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setGridColor(Color.rgb(125, 125, 125));
        // The 0 to 60 range matches the 60-second window built in setLineValues; granularity 10
        // with 6 labels places a label every 10 seconds.
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(60f);
        xAxis.setGranularity(10f);

        xAxis.setDrawLabels(true);
        xAxis.setGranularityEnabled(true);
        xAxis.setEnabled(true);
        xAxis.setLabelCount(6);
        xAxis.setTextColor(Color.rgb(125, 125, 125));
        // MyFormatter turns the x position into seconds before the newest sample.
        xAxis.setValueFormatter(new MyFormatter());

        YAxis leftAxis = mChart.getAxisLeft();
        // The 0 to 5000 range matches the clamping in setLineValues, so no point is drawn off the
        // top.
        leftAxis.setAxisMaximum(5000f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setGranularity(1000f);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setGranularityEnabled(true);
        // Only the y grid lines are shown, without numbers.
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.rgb(125, 125, 125));
        leftAxis.setTextColor(Color.rgb(125, 125, 125));

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        Log.e("setChartCheck", "success");

    }


    /**
     * Order matters: append first, so pruning and the window both use this sample as the newest;
     * then prune, rebuild and redraw.
     */
    public void addBreathData(int breathCount) {

        long curDateTime = new Date().getTime();

        BreathInfo breathInfo = new BreathInfo(curDateTime, breathCount);


        mBreathInfoArray.add(breathInfo);

        removePastBreathInfoArray();
        setLineValues();
        setData();
        // Shows the raw count, which may be negative or above 5000 even though the plotted value
        // is changed.
        tv_movement_val.setText(breathCount + "");
    }


    public void setVisibleTvMovementVal(boolean isVisible){
        if (isVisible)
            tv_movement_val.setVisibility(View.VISIBLE);
        else
            tv_movement_val.setVisibility(View.INVISIBLE);
    }


    /**
     * set the line chart data from the recorded breath values
     */
    private void setData() {

        // Rebuilds the entries so the chart data reflects the pruned list.
        setLineValues();

        // set data
        mChart.setData(generateLinData());

        mChart.invalidate();

        // Must follow setData, because getData returns the LineData that was just set.
        mChart.getData().setHighlightEnabled(false);
    }


    /**
     * Keeps samples up to 70 s older than the newest, 10 s beyond the visible window, so points
     * left of x = 0 still let the line reach the left edge.
     */
    private void removePastBreathInfoArray(){
        try {
            // On an empty list, get throws and the catch skips pruning; addBreathData always
            // appends first.
            long curDateTime = mBreathInfoArray.get(mBreathInfoArray.size() - 1).getDateTime();
            for (int i = 0; i < mBreathInfoArray.size(); i++) {
                // With the newest at 100000 ms, a sample at 29000 (71000 ms older) is removed and
                // one at 30000 (exactly 70000) is kept.
                if ((curDateTime - mBreathInfoArray.get(i).getDateTime())> 70 * 1000) {
                    mBreathInfoArray.remove(i);
                    // Steps back so the element that shifted into index i after the removal is
                    // also checked.
                    i--;
                }
            }
        }
        catch (Exception e){

        }
    }

    private void setLineValues() {

        lineValues = new ArrayList<Entry>();

        // The window ends at the newest sample, so that sample always maps to x = 60.
        long curDateTime = mBreathInfoArray.get(mBreathInfoArray.size() - 1).getDateTime();

        long startDateTime = curDateTime - 60 * 1000;

        for (int i = 0; i < mBreathInfoArray.size(); i++) {

            // With the newest at 100000 ms, the start is 40000; a sample at 85000 gives
            // (85000-40000)/1000 = 45.0, which is labelled "15sec".
            float xVal = (mBreathInfoArray.get(i).getDateTime() - startDateTime) / 1000.0f;
            float yVal = mBreathInfoArray.get(i).getBreathCount();

            // Negative counts are mirrored to positive values and counts above 5000 are capped,
            // keeping y inside the 0 to 5000 axis.
            if (yVal < 0f)
                yVal = -(yVal);
            if (yVal > 5000f)
                yVal = 5000f;


            lineValues.add(new Entry(xVal, yVal));

        }

    }

    private LineData generateLinData() {

        ArrayList<ILineDataSet> sets = new ArrayList<ILineDataSet>();

        // A single data set with an empty label; the legend is disabled in setChart.
        LineDataSet set = new LineDataSet(lineValues, "");
        set = addLineDataOptions(set);
        sets.add(set);


        return new LineData(sets);
    }

    private LineDataSet addLineDataOptions(LineDataSet set) {
        set.disableDashedLine();
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(ColorTemplate.getHoloBlue());
        set.setValueTextColor(ColorTemplate.getHoloBlue());
        set.setLineWidth(2f);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setDrawHorizontalHighlightIndicator(false);
        set.setDrawCircleHole(false);
        set.setDrawFilled(false);
        // This second setColor replaces the holo blue set above, so the line uses colorPrimary;
        // values are not drawn, so their text color has no visible effect.
        set.setColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        set.setFillAlpha(200);

        return set;
    }

}
