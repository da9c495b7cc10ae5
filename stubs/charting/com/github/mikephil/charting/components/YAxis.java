/*
 * Stand-in for MPAndroidChart (see ComponentBase): the value axis of a bar chart.
 */
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {

    private float mAxisMinimum = 0f;

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }
}
