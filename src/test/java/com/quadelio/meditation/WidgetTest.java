/*
 * Checks that stopping a sitting refreshes the home-screen widget. The test creates a widget
 * through Robolectric's AppWidgetManager shadow and runs a sitting through MeditationController on
 * the looper's clock. It then reads the bitmap the widget shows and the activity its tap starts.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.pelretor.meditation.R;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

@Config(instrumentedPackages = "com.quadelio.meditation")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends AppTest {

    @Test
    public void theWidgetRedrawsWhenASittingIsRecorded() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widget = shadowOf(manager).createWidget(SittingsWidget.class, R.layout.widget);
        MeditationController controller = MeditationController.getInstance(app);
        // the app's clock (the looper's) set to today's date, which the statistics read
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));

        // The looper runs for 30 minutes before stop, which is the time the later pixel check
        // counts.
        controller.start(new Profile("p", new Interval(20, TimeUnit.MINUTES, 0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        controller.stop();
        // Runs the work that stopping posted, so the widget is redrawn before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        View view = shadowOf(manager).getViewFor(widget);
        Bitmap image = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.sittingsWidgetImageView)).getDrawable()).getBitmap();
        // The widget image is drawn 120 pixels wide.
        assertEquals(120, image.getWidth());
        // today's 30 minutes meet the 30-minute target: the bar is full
        assertEquals(Color.parseColor("#00AADE"), image.getPixel(95, 25));

        // tapping it opens the timer
        view.findViewById(R.id.sittingsWidgetImageView).performClick();
        // The tap's intent is recorded on the application as a started activity.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), opened.getComponent().getClassName());
    }
}
