package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pelretor.meditation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {

    @Test
    public void startsOnTheDefaultProfile() {
        TimerActivity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();

        assertEquals("30 Minutes", activity.getCurrentProfile().getName());
        assertEquals("1:00", ((TextView) activity.findViewById(R.id.preparationTimeView)).getText().toString());
        assertEquals("30:00", ((TextView) activity.findViewById(R.id.countdownView)).getText().toString());
    }
}
