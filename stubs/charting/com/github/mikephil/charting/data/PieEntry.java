/*
 * Stand-in for MPAndroidChart (see components/ComponentBase): a slice of the given value.
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    public PieEntry(float value, Object data) {
        super(0f, value);
    }

    public float getValue() {
        return getY();
    }
}
