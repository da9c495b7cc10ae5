/*
 * Stand-in for MPAndroidChart (see ComponentBase): the text a chart draws in its corner.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String mText = "";

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
