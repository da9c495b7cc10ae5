/*
 * Stand-in for MPAndroidChart (see components/ComponentBase): what a bar chart shows.
 */
package com.github.mikephil.charting.data;

public class BarData {

    private final BarDataSet mDataSet;

    public BarData(BarDataSet dataSet) {
        mDataSet = dataSet;
    }

    public BarDataSet getDataSet() {
        return mDataSet;
    }
}
