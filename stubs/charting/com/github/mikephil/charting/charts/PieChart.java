/*
 * Stand-in for MPAndroidChart (see components/ComponentBase): one slice for each entry in
 * proportion to its value, in the data set's colours, starting at the top and turning
 * clockwise, with its share written on it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends Chart<PieData> {

    private float mHoleRadius = 50f;
    private int mTransparentCircleAlpha = 100;
    private boolean mDrawEntryLabels = true;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in draws the pie at rest; turning it by touch is not offered. */
    public void setRotationEnabled(boolean enabled) {
    }

    /** The hole in the middle, in percent of the radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    /** The ring drawn around the hole, 0 for none. */
    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    /** Whether each slice's share is written on it. */
    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    @Override
    protected void drawData(Canvas canvas, float left, float top, float right, float bottom) {
        PieDataSet set = mData.getDataSet();
        float total = 0;
        for (PieEntry entry : set.getValues()) {
            total += Math.max(0, entry.getValue());
        }
        if (!set.isVisible() || total <= 0) {
            return;
        }
        float radius = Math.min(right - left, bottom - top) / 2;
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = -90;
        for (int i = 0; i < set.getValues().size(); i++) {
            float sweep = 360f * Math.max(0, set.getValues().get(i).getValue()) / total;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle + set.getSliceSpace() / 2, Math.max(0, sweep - set.getSliceSpace()), true, mPaint);
            if (sweep > 0 && (mDrawEntryLabels || set.isDrawValuesEnabled())) {
                double middle = Math.toRadians(angle + sweep / 2);
                setText(set.getValueTextColor(), set.getValueTextSize());
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(String.format("%.1f%%", 100 * sweep / 360),
                        cx + (float) Math.cos(middle) * radius * 0.65f, cy + (float) Math.sin(middle) * radius * 0.65f, mPaint);
            }
            angle += sweep;
        }
        if (mTransparentCircleAlpha > 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.argb(mTransparentCircleAlpha, 255, 255, 255));
            canvas.drawCircle(cx, cy, radius * Math.min(1, mHoleRadius / 100 + 0.05f), mPaint);
        }
        if (mHoleRadius > 0) {
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * mHoleRadius / 100, mPaint);
        }
    }
}
