/*
 * Stand-in for MPAndroidChart (see components/ComponentBase): a bar at index x of length y.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
