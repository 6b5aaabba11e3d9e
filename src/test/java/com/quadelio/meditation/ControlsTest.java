/*
 * Tests the dialog-backed controls and two helpers. ButtonDialog and ImageButtonDialog refresh
 * their button from a delegate only when the dialog is confirmed, and IntervalPickerDialog reports
 * only to the callback of the latest confirmed pickTime. IntervalDisplayDrawable paints a black
 * timeline with a red dot at each bell's position, and ServiceTools.isServiceRunning counts only
 * this app's service, not a same-named class in another package. clickAndAnswer drives each dialog
 * as a user does: tap the control, answer the dialog it opens, then let queued work run.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelretor.meditation.R;
import com.quadelio.meditation.controls.ButtonDialog;
import com.quadelio.meditation.controls.ImageButtonDialog;
import com.quadelio.meditation.controls.IntervalDisplayDrawable;
import com.quadelio.meditation.controls.IntervalPickerDialog;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

public class ControlsTest extends AppTest {

    /**
     * The dialog shown last is taken to be the one the click opened. It is returned so callers can
     * inspect its view and title.
     */
    private static AlertDialog clickAndAnswer(android.view.View button, int answer) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void dialogButtonsRefreshOnOkOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element arrays let the delegate lambdas read values the test changes later, since
        // captured locals must be effectively final.
        String[] text = { "20 minutes" };
        TextView content = new TextView(activity);
        ButtonDialog buttonDialog = new ButtonDialog(activity);
        buttonDialog.setTitle("Length");
        buttonDialog.setView(content);
        buttonDialog.setButtonTextDelegate(() -> text[0]);
        Button button = (Button) buttonDialog.findViewById(R.id.button);
        // The button already shows the delegate's text before any click.
        assertEquals("20 minutes", button.getText().toString());

        text[0] = "30 minutes";
        AlertDialog dialog = clickAndAnswer(button, DialogInterface.BUTTON_POSITIVE);
        assertSame(content, shadowOf(dialog).getView());
        assertEquals("Length", shadowOf(dialog).getTitle().toString());
        assertEquals("30 minutes", button.getText().toString());
        text[0] = "40 minutes";
        // Cancel keeps "30 minutes" although the delegate now returns "40 minutes".
        clickAndAnswer(button, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("30 minutes", button.getText().toString());

        Drawable[] drawable = { new ColorDrawable(Color.RED) };
        ImageButtonDialog imageDialog = new ImageButtonDialog(activity);
        imageDialog.setView(new TextView(activity));
        imageDialog.setButtonDrawableDelegate(() -> drawable[0]);
        ImageButton image = (ImageButton) imageDialog.findViewById(R.id.button);
        Drawable first = drawable[0];
        drawable[0] = new ColorDrawable(Color.BLUE);
        // Cancel keeps the first drawable; only the positive button reads the delegate again
        // below.
        clickAndAnswer(image, DialogInterface.BUTTON_NEGATIVE);
        assertSame(first, image.getDrawable());
        clickAndAnswer(image, DialogInterface.BUTTON_POSITIVE);
        assertSame(drawable[0], image.getDrawable());
    }

    @Test
    public void anIntervalPickerHandsTheChoiceToTheLatestCaller() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IntervalPickerDialog picker = new IntervalPickerDialog("Length");
        Interval[] chosen = new Interval[2];
        // The same picker is shown twice. The first dialog is cancelled and the second confirmed,
        // so chosen[0] stays null and chosen[1] gets 10 minutes.
        picker.pickTime(activity, new Interval(5, TimeUnit.MINUTES, 0), interval -> chosen[0] = interval);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        picker.pickTime(activity, new Interval(10, TimeUnit.MINUTES, 0), interval -> chosen[1] = interval);
        pressOk();
        assertEquals(null, chosen[0]);
        assertEquals(new Interval(10, TimeUnit.MINUTES, 0), chosen[1]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTimelineHasADotForEachBell() {
        // A 10-minute sitting on a 300 px wide strip with bells at 2 and 5 minutes: 2/10 × 300 =
        // 60 px and 5/10 × 300 = 150 px, both at mid-height 20.
        Profile profile = new Profile("p", new Interval(10, TimeUnit.MINUTES, 0), new Interval(0, TimeUnit.SECONDS, 0),
                new Interval[] { new Interval(2, TimeUnit.MINUTES, 0), new Interval(5, TimeUnit.MINUTES, 0) });
        IntervalDisplayDrawable drawable = new IntervalDisplayDrawable(profile);
        drawable.setBounds(0, 0, 300, 40);
        Bitmap bitmap = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(60, 20));
        assertEquals(Color.RED, bitmap.getPixel(150, 20));
        // the black timeline between them
        assertTrue(Color.alpha(bitmap.getPixel(100, 20)) > 0);
        assertEquals(0, Color.red(bitmap.getPixel(100, 20)));
        assertEquals(0, Color.alpha(bitmap.getPixel(100, 5)));
    }

    @Test
    public void theTimerServiceRunsDuringASitting() {
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        // Same class name as the timer service but another package, so it must not count as
        // running.
        other.service = new ComponentName("org.example.other", MeditationTimerService.class.getName());
        shadowOf(activities).setServices(List.of(other));
        assertFalse(ServiceTools.isServiceRunning(app, MeditationTimerService.class));

        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        timer.findViewById(R.id.startButton).performClick();
        // the device lists the service it started
        ActivityManager.RunningServiceInfo ours = new ActivityManager.RunningServiceInfo();
        // The component comes from the intent the start button used to start the service.
        ours.service = shadowOf(app).getNextStartedService().getComponent();
        shadowOf(activities).setServices(List.of(other, ours));
        assertTrue(ServiceTools.isServiceRunning(app, MeditationTimerService.class));
    }
}
