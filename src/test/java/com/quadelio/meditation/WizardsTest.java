/*
 * Walks the first run and both wizards with Robolectric. The first run shows release notes and
 * then the setup wizard. The setup wizard's pages write preferences, turning reminders off skips
 * pages, and going back still works after a recreate. The new-profile wizard returns a profile
 * that TimerActivity saves and selects. The helpers read the current page as the first child of
 * viewContent and the explanation from viewText, and they step with the next and back buttons, all
 * on the wizard field. Tests that use them therefore assign that field first.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelretor.meditation.R;
import com.quadelio.meditation.controls.AndroidNumberPicker;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;
import com.quadelio.meditation.wizard.NewProfileWizardActivity;
import com.quadelio.meditation.wizard.SetupWizardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class WizardsTest extends AppTest {

    private Activity wizard;

    /**
     * The cast is unchecked and the caller chooses T. Asking for the wrong view type fails with a
     * ClassCastException where the result is used.
     */
    private <T extends View> T page() {
        @SuppressWarnings("unchecked")
        T view = (T) ((ViewGroup) wizard.findViewById(R.id.viewContent)).getChildAt(0);
        return view;
    }

    private String text() {
        return ((TextView) wizard.findViewById(R.id.viewText)).getText().toString();
    }

    private void next() {
        wizard.findViewById(R.id.nextButton).performClick();
    }

    private void previous() {
        wizard.findViewById(R.id.backButton).performClick();
    }

    /**
     * Reads the raw stored value and turns it into a string. A key that was never written comes
     * back as "null".
     */
    private String pref(int key) {
        return String.valueOf(PrefsUtils.getInstance(app).getSharedPreferences().getAll().get(app.getString(key)));
    }

    @Test
    public void theFirstRunShowsTheReleaseNotesThenTheSetupWizard() {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        WebView text = (WebView) shadowOf(notes).getView();
        // The notes are loaded into a WebView inside the dialog. While the dialog is up, no wizard
        // has been started.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<h3>Version 1.0</h3>"));
        assertNull(shadowOf(timer).getNextStartedActivity());

        notes.dismiss();
        // Idling lets the dismissal's work run, and that work starts the setup wizard.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetupWizardActivity.class.getName(), shadowOf(timer).getNextStartedActivity().getComponent().getClassName());

        // A second launch starts nothing, so the first run's completion must have been stored.
        Robolectric.buildActivity(TimerActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theSetupWizardWritesEachPagesSetting() {
        wizard = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        assertEquals(app.getString(R.string.welcome), text());
        next();
        // The daily-target page starts at 30.
        assertEquals(30, this.<AndroidNumberPicker>page().getCurrent());
        this.<AndroidNumberPicker>page().setCurrent(45);
        next();
        this.<TimePicker>page().setHour(4);
        this.<TimePicker>page().setMinute(30);
        next();
        // Pages passed without edits keep their defaults. The asserts below show those defaults,
        // such as reminders, auto silent and the key-guard option all being on.
        next();
        this.<TimePicker>page().setHour(7);
        this.<TimePicker>page().setMinute(5);
        next();
        this.<EditText>page().setText("Sit now");
        next();
        next();
        next();
        this.<CheckBox>page().setChecked(false);
        for (int i = 0; i < 3; i++) {
            next();
        }
        assertEquals(app.getString(R.string.setupFinished), text());
        assertEquals("Finish", ((TextView) wizard.findViewById(R.id.nextButton)).getText().toString());
        next();

        assertTrue(wizard.isFinishing());
        assertEquals("45", pref(R.string.KEY_TARGET_DAILY_TIME));
        // Times are stored as hour:minute with no zero padding, as the "7:5" below also shows.
        assertEquals("4:30", pref(R.string.KEY_DAY_START_TIME));
        assertEquals("true", pref(R.string.KEY_ENABLE_REMINDERS));
        assertEquals("7:5", pref(R.string.KEY_REMINDER_TIME));
        assertEquals("Sit now", pref(R.string.KEY_REMINDER_TEXT));
        assertEquals("true", pref(R.string.KEY_AUTO_SILENT_MODE));
        assertEquals("false", pref(R.string.KEY_KEEP_SILENT_UNTIL_EXITED));
        assertEquals("true", pref(R.string.DISABLE_KEY_GUARD));
        // what the rest of the app reads from them
        assertEquals(45 * 60, PrefsUtils.getInstance(app).getDailyTargetInSeconds());
        // Worked example: a day starting at 4:30 is 4 × 60 + 30 = 270 minutes, applied as -270.
        assertEquals(-270, StaticUtils.calculateStatsOffsetInMinutes(app));
    }

    @Test
    public void remindersOffSkipsTheirPagesAndPreviousRetracesTheSkip() {
        ActivityController<SetupWizardActivity> controller = Robolectric.buildActivity(SetupWizardActivity.class).setup();
        wizard = controller.get();
        // Welcome, daily target and day start come before the reminders page.
        for (int i = 0; i < 3; i++) {
            next();
        }
        assertEquals(app.getString(R.string.reminderExplanation), text());
        this.<CheckBox>page().setChecked(false);
        // With reminders off, next goes past the reminder time and text pages straight to auto
        // silent.
        next();
        assertEquals(app.getString(R.string.autoSilentExplanation), text());
        // the way back outlives a rotation
        wizard = controller.recreate().get();
        previous();
        assertEquals(app.getString(R.string.reminderExplanation), text());
        // Back goes over the skipped pages in a single step, from auto silent to reminders and
        // then to day start.
        previous();
        assertEquals(app.getString(R.string.dayStartTimeExplanation), text());
    }

    @Test
    public void theNewProfileWizardBuildsSavesAndSelectsAProfile() {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // The menu item starts the wizard for a result. That recorded intent is replayed into the
        // wizard built next, and later handed back with the result.
        menu(timer, R.id.newProfileWizardMenuItem);
        Intent start = shadowOf(timer).getNextStartedActivityForResult().intent;
        wizard = Robolectric.buildActivity(NewProfileWizardActivity.class, start).setup().get();

        // In order, the pages set the name, 30 s of preparation with 2 bells, a 25-minute sitting,
        // one 10-minute bell added, then no more bells, 3 end bells, and a closing summary.
        next();
        this.<EditText>page().setText("Evening");
        next();
        ((EditText) page().findViewById(R.id.timeInput)).setText("30");
        next();
        this.<AndroidNumberPicker>page().setCurrent(2);
        next();
        ((EditText) page().findViewById(R.id.timeInput)).setText("25");
        ((RadioButton) page().findViewById(R.id.minsRadio)).setChecked(true);
        next();
        assertTrue(text().endsWith("Currently you have 0 bells configured to ring during the meditation."));
        ((RadioButton) this.<RadioGroup>page().getChildAt(0)).setChecked(true);
        next();
        ((EditText) page().findViewById(R.id.timeInput)).setText("10");
        ((RadioButton) page().findViewById(R.id.minsRadio)).setChecked(true);
        next();
        assertTrue(text().endsWith("Currently you have 1 bell configured to ring during the meditation."));
        // "no more" skips the page that adds a bell
        ((RadioButton) this.<RadioGroup>page().getChildAt(1)).setChecked(true);
        next();
        assertEquals(app.getString(R.string.newProfileWizardNumSittingBells), text());
        this.<AndroidNumberPicker>page().setCurrent(3);
        next();
        assertTrue(text().contains("Name: Evening"));
        next();

        // Robolectric does not deliver results by itself, so the wizard's result intent is passed
        // to the timer by hand.
        shadowOf(timer).receiveResult(start, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        Profile profile = timer.getCurrentProfile();
        assertEquals("Evening", profile.getName());
        assertEquals(new Interval(30, TimeUnit.SECONDS, 0, Interval.Type.AT, 2), profile.getPreparationTime());
        assertEquals(new Interval(25, TimeUnit.MINUTES, 0, Interval.Type.AT, 3), profile.getSittingTime());
        assertEquals(1, profile.getNumberOfIntervals());
        assertEquals(profile, com.quadelio.meditation.db.DatabaseAdapter.getInstance(app).getProfilesDao().loadProfile(profile.getId()));
        // The new profile joins the default one in the navigation list.
        assertEquals(2, timer.getSupportActionBar().getNavigationItemCount());
        // The selected profile's 25-minute sitting is now what the countdown shows.
        assertEquals("25:00", ((TextView) timer.findViewById(R.id.countdownView)).getText().toString());
    }
}
