/*
 * Stand-in for MPAndroidChart (see components/ComponentBase): a View that draws its data,
 * its description in the lower right corner and its legend.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;

public abstract class Chart<D> extends View {

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;
    protected D mData;
    private Description mDescription = new Description();
    private final Legend mLegend = new Legend();

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setData(D data) {
        mData = data;
        invalidate();
    }

    public D getData() {
        return mData;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** Draws the chart anew; the stand-in does not animate. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /** Draws the data into the given area. */
    protected abstract void drawData(Canvas canvas, float left, float top, float right, float bottom);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = 0;
        float bottom = getHeight();
        float right = getWidth();
        float line = mLegend.getTextSize() * mDensity * 1.5f;
        if (mLegend.isEnabled() && mLegend.getEntries().length > 0) {
            if (mLegend.getOrientation() == Legend.LegendOrientation.HORIZONTAL) {
                bottom -= drawLegendRow(canvas, line);
            } else if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
                left += drawLegendColumn(canvas, 0, line);
            } else {
                right -= drawLegendColumn(canvas, getWidth() - legendWidth(), line);
            }
        }
        // With null data this stub draws no placeholder and still draws the legend and
        // description; MPAndroidChart's Chart instead draws its no-data text and returns before
        // drawing them.
        if (mData != null) {
            drawData(canvas, left, 0, right, bottom - (mDescription.isEnabled() ? line : 0));
        }
        if (mDescription.isEnabled()) {
            setText(mDescription.getTextColor(), mDescription.getTextSize());
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), right, bottom - mPaint.descent(), mPaint);
        }
    }

    protected void setText(int color, float size) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        mPaint.setTextSize(size * mDensity);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    /** Draws the legend along the bottom, wrapping onto more rows; returns its height. */
    private float drawLegendRow(Canvas canvas, float line) {
        LegendEntry[] entries = mLegend.getEntries();
        float[] widths = new float[entries.length];
        int rows = 1;
        float x = 0;
        setText(mLegend.getTextColor(), mLegend.getTextSize());
        for (int i = 0; i < entries.length; i++) {
            widths[i] = entries[i].formSize * mDensity * 1.5f + mPaint.measureText(entries[i].label) + line;
            if (mLegend.isWordWrapEnabled() && x > 0 && x + widths[i] > getWidth()) {
                rows++;
                x = 0;
            }
            x += widths[i];
        }
        float height = rows * (line + mLegend.getYEntrySpace() * mDensity);
        float y = getHeight() - height;
        x = 0;
        for (int i = 0; i < entries.length; i++) {
            if (mLegend.isWordWrapEnabled() && x > 0 && x + widths[i] > getWidth()) {
                y += line + mLegend.getYEntrySpace() * mDensity;
                x = 0;
            }
            drawLegendEntry(canvas, entries[i], x, y, line);
            x += widths[i];
        }
        return height;
    }

    private float legendWidth() {
        float width = 0;
        setText(mLegend.getTextColor(), mLegend.getTextSize());
        for (LegendEntry entry : mLegend.getEntries()) {
            width = Math.max(width, entry.formSize * mDensity * 1.5f + mPaint.measureText(entry.label));
        }
        return width;
    }

    /** Draws the legend as a column from x; returns its width. */
    private float drawLegendColumn(Canvas canvas, float x, float line) {
        LegendEntry[] entries = mLegend.getEntries();
        float width = legendWidth();
        float y = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP ? 0
                : getHeight() - entries.length * (line + mLegend.getYEntrySpace() * mDensity);
        for (LegendEntry entry : entries) {
            drawLegendEntry(canvas, entry, x, y, line);
            y += line + mLegend.getYEntrySpace() * mDensity;
        }
        return width;
    }

    private void drawLegendEntry(Canvas canvas, LegendEntry entry, float x, float y, float line) {
        float size = entry.formSize * mDensity;
        mPaint.setColor(entry.formColor);
        if (entry.form == Legend.LegendForm.CIRCLE) {
            canvas.drawCircle(x + size / 2, y + line / 2, size / 2, mPaint);
        } else {
            canvas.drawRect(x, y + (line - size) / 2, x + size, y + (line + size) / 2, mPaint);
        }
        mPaint.setColor(mLegend.getTextColor());
        canvas.drawText(entry.label, x + size * 1.5f, y + line / 2 - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
    }
}
