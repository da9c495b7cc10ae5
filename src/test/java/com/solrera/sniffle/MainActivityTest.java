/*
 * Checks that the main screen's buttons, in layout order, each start their own screen, by clicking
 * them under Robolectric and reading the started intents.
 */
package com.solrera.sniffle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonStartsItsScreen() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ViewGroup buttons = (ViewGroup) main.findViewById(android.R.id.content);
        // The content view's first child is the layout root; its children must be exactly the
        // buttons, in the order of screens.
        buttons = (ViewGroup) buttons.getChildAt(0);
        Class<?>[] screens = {Setup.class, ListReports.class, SetupFollowActivity.class,
                TraceRtSetup.class, WhoisSetup.class, SetupLiveCapture.class, SetKillList.class,
                SetEchoList.class, SetupPing.class, Traffic.class};
        assertEquals(screens.length, buttons.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            ((Button) buttons.getChildAt(i)).performClick();
            // Each click queues one intent and getNextStartedActivity takes it off the queue, so
            // each pass sees its own button's intent.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
