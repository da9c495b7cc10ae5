/*
 * Stand-in for MPAndroidChart (see components/ComponentBase): bars running left to right, one
 * row for each entry from index 0 at the top, each as long as its value on an axis from the
 * axis minimum to the largest value, labelled by the x axis' formatter.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class HorizontalBarChart extends Chart<BarData> {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private boolean mFitBars;
    private boolean mDrawValueAboveBar = true;

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    /** With fit bars the rows fill the height; without, each keeps a gap of half a bar. */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    /** Values are written past the end of each bar, or else inside it. */
    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    @Override
    protected void drawData(Canvas canvas, float left, float top, float right, float bottom) {
        BarDataSet set = mData.getDataSet();
        List<BarEntry> entries = set.getValues();
        if (!set.isVisible() || entries.isEmpty()) {
            return;
        }
        float max = mAxisLeft.getAxisMinimum();
        int rows = 0;
        for (BarEntry entry : entries) {
            max = Math.max(max, entry.getY());
            rows = Math.max(rows, Math.round(entry.getX()) + 1);
        }
        setText(mXAxis.getTextColor(), mXAxis.getTextSize());
        float labelWidth = 0;
        for (BarEntry entry : entries) {
            labelWidth = Math.max(labelWidth, mPaint.measureText(mXAxis.getValueFormatter().getFormattedValue(entry.getX())));
        }
        float valueWidth = set.isDrawValuesEnabled() && mDrawValueAboveBar ? 40 * mDensity : 0;
        float start = left + labelWidth + 4 * mDensity;
        float length = Math.max(0, right - valueWidth - start);
        float row = (bottom - top) / rows;
        float bar = mFitBars ? row * 0.9f : row * 0.5f;
        float range = max - mAxisLeft.getAxisMinimum();
        for (int i = 0; i < entries.size(); i++) {
            BarEntry entry = entries.get(i);
            float centre = top + (Math.round(entry.getX()) + 0.5f) * row;
            float end = start + (range > 0 ? (entry.getY() - mAxisLeft.getAxisMinimum()) / range * length : 0);
            mPaint.setColor(set.getColor(i));
            canvas.drawRect(start, centre - bar / 2, end, centre + bar / 2, mPaint);
            setText(mXAxis.getTextColor(), mXAxis.getTextSize());
            float baseline = centre - (mPaint.ascent() + mPaint.descent()) / 2;
            canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(entry.getX()), left, baseline, mPaint);
            if (set.isDrawValuesEnabled()) {
                setText(set.getValueTextColor(), set.getValueTextSize());
                String value = String.format("%.1f", entry.getY());
                if (!mDrawValueAboveBar) {
                    mPaint.setTextAlign(Paint.Align.RIGHT);
                }
                canvas.drawText(value, mDrawValueAboveBar ? end + 2 * mDensity : end - 2 * mDensity, baseline, mPaint);
            }
        }
    }
}
