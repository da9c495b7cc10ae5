/*
 * Stand-in for MPAndroidChart (see ComponentBase): the axis of a bar chart's categories,
 * whose labels come from the formatter.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class XAxis extends ComponentBase {

    private IndexAxisValueFormatter mValueFormatter = new IndexAxisValueFormatter(new java.util.ArrayList<String>());

    public void setValueFormatter(IndexAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public IndexAxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}
