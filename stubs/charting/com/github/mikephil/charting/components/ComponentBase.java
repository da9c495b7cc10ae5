/*
 * Stand-in for MPAndroidChart, which no registry that this build reaches serves: only what
 * TrafficAdapter calls. The text settings that descriptions, legends and axes share.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    protected int mTextColor = Color.BLACK;
    protected float mTextSize = 10f;
    protected boolean mEnabled = true;

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
