/*
 * Robolectric tests that drive the timer, profile editor and bell list screens, and check the
 * profiles they store. Screens are chained by hand: a test takes the intent one activity started
 * for a result, builds the next activity from it, and after a back press passes that activity's
 * result intent back to its caller with receiveResult. Helpers click list rows, fetch the latest
 * alert dialog, read a row's time text, and reach the profiles DAO through the shared database
 * adapter. A profile's first two intervals act as sitting time and preparation time, the latter
 * carrying the start bell.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelretor.meditation.R;
import com.quadelio.meditation.activity.NewEditProfileActivity;
import com.quadelio.meditation.activity.ViewIntervalsActivity;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(instrumentedPackages = "com.quadelio.meditation")
public class ProfilesTest extends AppTest {

    /**
     * The row view is passed as null and the position doubles as the row id, so this only reaches
     * click handlers that read the position or id.
     */
    private static void clickRow(ListView list, int position) {
        list.performItemClick(null, position, position);
    }

    /**
     * Fetched again on each call, so after a new dialog opens every later call in a test sees that
     * dialog.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ProfilesDao profiles() {
        return DatabaseAdapter.getInstance(app).getProfilesDao();
    }

    /**
     * Builds a fresh row view from the adapter instead of reading the laid-out list, so the text
     * follows the adapter's data even before the list is drawn again.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.timeView)).getText().toString();
    }

    @Test
    public void editingTheSittingTimeAndAddingABellShowsOnTheTimer() {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // Tapping the countdown opens the profile editor for a result, which the next line picks
        // up.
        timer.findViewById(R.id.countdownView).performClick();
        Intent edit = shadowOf(timer).getNextStartedActivityForResult().intent;
        NewEditProfileActivity editor = Robolectric.buildActivity(NewEditProfileActivity.class, edit).setup().get();

        // Row 2 opens a time dialog, and its value becomes the sitting time, as the final asserts
        // show: 45 minutes is 2700 seconds and shows as "45:00".
        clickRow(editor.getListView(), 2);
        ((EditText) dialog().findViewById(R.id.timeInput)).setText("45");
        pressOk();

        clickRow(editor.getListView(), 3);
        // Row 3 of the editor opens the bell list for a result, carrying the profile.
        Intent bells = shadowOf(editor).getNextStartedActivityForResult().intent;
        ViewIntervalsActivity intervals = Robolectric.buildActivity(ViewIntervalsActivity.class, bells).setup().get();
        // The new interval rings every 10 minutes, and picker index 2 gives "2 bells", as the row
        // text confirms. It lands in row 1, after the start-bell row.
        menu(intervals, R.id.addIntervalItem);
        ((EditText) dialog().findViewById(R.id.timeInput)).setText("10");
        ((RadioButton) dialog().findViewById(R.id.minsRadio)).setChecked(true);
        ((RadioButton) dialog().findViewById(R.id.typeRadioEvery)).setChecked(true);
        ((Spinner) dialog().findViewById(R.id.numBellPicker)).setSelection(2);
        pressOk();
        assertEquals("Ring 2 bells every 10 minutes", row(intervals.getListView(), 1));
        // Results flow back in reverse order: the bell list returns to the editor, and then the
        // editor returns to the timer.
        intervals.onBackPressed();
        shadowOf(editor).receiveResult(bells, Activity.RESULT_OK, shadowOf(intervals).getResultIntent());
        editor.onBackPressed();
        shadowOf(timer).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        assertEquals("45:00", ((TextView) timer.findViewById(R.id.countdownView)).getText().toString());
        Profile stored = profiles().loadProfile(timer.getCurrentProfile().getId());
        assertEquals(45 * 60, stored.getSittingTimeInSeconds());
        // The added interval is stored at index 0, ahead of the 15-minute interval the profile
        // already held.
        assertEquals(new Interval(10, TimeUnit.MINUTES, R.raw.longer_bell_ogg, Interval.Type.EVERY, 2), stored.getIntervalAt(0));
        assertEquals(new Interval(15, TimeUnit.MINUTES, R.raw.longer_bell_ogg), stored.getIntervalAt(1));
    }

    @Test
    public void aProfileChosenFromTheListStaysChosen() {
        profiles().saveProfile(new Profile("A short one", new Interval(10, TimeUnit.MINUTES, 0)));
        // The controller is kept so the activity can later be taken through pause, stop and
        // destroy.
        ActivityController<TimerActivity> first = Robolectric.buildActivity(TimerActivity.class).setup();
        TimerActivity timer = first.get();
        // The default profile plus the one saved above.
        assertEquals(2, timer.getSupportActionBar().getNavigationItemCount());

        // listed by name: "30 Minutes", then "A short one"
        timer.getSupportActionBar().setSelectedNavigationItem(1);
        // the list reports the choice when it is next laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("A short one", timer.getCurrentProfile().getName());
        assertEquals("10:00", ((TextView) timer.findViewById(R.id.countdownView)).getText().toString());

        // Destroying the first activity and building a new one shows that the choice was persisted
        // and not just held in memory.
        first.pause().stop().destroy();
        TimerActivity again = Robolectric.buildActivity(TimerActivity.class).setup().get();
        assertEquals("A short one", again.getCurrentProfile().getName());
        assertEquals(1, again.getSupportActionBar().getSelectedNavigationIndex());

        // the chooser dialog hands the chosen profile to its caller
        Profile[] chosen = new Profile[1];
        // The loader shows a chooser dialog over the stored profiles and passes the picked one to
        // the callback; a one-element array lets the lambda write the result.
        new ProfileLoader("meditation-profiles.txt", profiles()).loadProfile(profile -> chosen[0] = profile, again);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("30 Minutes", chosen[0].getName());
    }

    @Test
    public void anOpenEndedSittingCountsUpAfterThePreparation() {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // The first interval is the open-ended sitting and the second is the one-minute
        // preparation.
        timer.onProfileLoaded(profiles().saveProfile(new Profile("open", new Interval(0, TimeUnit.SECONDS, 0, Interval.Type.OPEN_ENDED),
                new Interval(1, TimeUnit.MINUTES, 0))));
        TextView countdown = (TextView) timer.findViewById(R.id.countdownView);
        // Before starting, an open-ended sitting shows no time.
        assertEquals("--:--", countdown.getText().toString());

        timer.findViewById(R.id.startButton).performClick();
        // After 30 seconds the one-minute preparation is still running, so the display stays
        // blank.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("--:--", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // At 90 seconds in total, 60 went to preparation, so the count-up reads 0:30.
        assertEquals("0:30", countdown.getText().toString());
    }

    @Test
    public void theLastProfileCannotBeDeleted() {
        Profile only = profiles().saveProfile(new Profile("only", new Interval(20, TimeUnit.MINUTES, 0)));
        NewEditProfileActivity editor = Robolectric.buildActivity(NewEditProfileActivity.class,
                new Intent(app, NewEditProfileActivity.class).putExtra("profile", only)).setup().get();

        // With a single stored profile, delete only shows a message and removes nothing.
        menu(editor, R.id.deleteProfileMenuItem);
        assertEquals("Unable to delete - you must have at least one profile", shadowOf(dialog()).getMessage().toString());
        assertEquals(1, profiles().getAllProfiles().size());

        // a new profile whose name is cancelled leaves the edited one in place
        menu(editor, R.id.createNewProfileMenuItem);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Row 0 opens the name dialog, whose view is the text field itself; it still holds "only".
        clickRow(editor.getListView(), 0);
        assertEquals("only", ((EditText) shadowOf(dialog()).getView()).getText().toString());

        menu(editor, R.id.createNewProfileMenuItem);
        ((EditText) shadowOf(dialog()).getView()).setText("second");
        pressOk();
        assertEquals(List.of("only", "second"), names());

        menu(editor, R.id.deleteProfileMenuItem);
        // With two profiles, delete asks for confirmation and removes the one being edited
        // ("second").
        pressOk();
        assertEquals(List.of("only"), names());
        // the neighbour is now the one edited
        ListView rows = editor.getListView();
        assertEquals("only", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.profileItemValue)).getText().toString());
    }

    private List<String> names() {
        return profiles().getAllProfiles().stream().map(Profile::getName).toList();
    }

    @Test
    public void theFirstAndLastBellRowsAreTheStartAndEndBells() throws Exception {
        // Sitting 20 minutes, preparation 1 minute, and two intervals, which gives four rows:
        // begin, 5 minutes, 10 minutes, finish.
        Profile profile = new Profile("p", new Interval(20, TimeUnit.MINUTES, 0), new Interval(1, TimeUnit.MINUTES, 0),
                new Interval[] { new Interval(5, TimeUnit.MINUTES, 0), new Interval(10, TimeUnit.MINUTES, 0) });
        ViewIntervalsActivity intervals = Robolectric.buildActivity(ViewIntervalsActivity.class,
                new Intent(app, ViewIntervalsActivity.class).putExtra("profile", profile)).setup().get();
        ListView list = intervals.getListView();
        assertEquals("Ring 1 bell to begin", row(list, 0).trim());
        assertEquals("Ring 1 bell to finish", row(list, 3).trim());

        // the start bell's row edits only its ring count
        clickRow(list, 0);
        // The start bell's dialog hides the time field.
        assertEquals(View.GONE, dialog().findViewById(R.id.timeInput).getVisibility());
        ((Spinner) dialog().findViewById(R.id.numBellPicker)).setSelection(3);
        pressOk();
        assertEquals("Ring 3 bells to begin", row(list, 0).trim());

        // Deleting the begin and finish rows only sets their ring count to 0, so row 3 still
        // exists for the second call. Deleting row 1 then removes the 5-minute interval.
        longPressAndDelete(intervals, 0);
        longPressAndDelete(intervals, 3);
        longPressAndDelete(intervals, 1);
        assertEquals("Ring 0 bells to begin", row(list, 0).trim());
        assertEquals("Ring 1 bell after 10 minutes", row(list, 1));
        assertEquals("Ring 0 bells to finish", row(list, 2).trim());
        intervals.onBackPressed();
        // The edited profile comes back serialized under the "profile" extra.
        Profile result = (Profile) shadowOf(intervals).getResultIntent().getSerializableExtra("profile");
        assertEquals(0, result.getPreparationTime().getNumTimes());
        assertEquals(0, result.getSittingTime().getNumTimes());
        assertEquals(1, result.getNumberOfIntervals());
    }

    @Test
    public void aProfileSurvivesTheDatabaseAndTheExportLine() {
        Profile profile = new Profile("Morning, long", new Interval(40, TimeUnit.MINUTES, 0, Interval.Type.AT, 3),
                new Interval(30, TimeUnit.SECONDS, 0, Interval.Type.AT, 0), new Interval[] {
                        new Interval(10, TimeUnit.MINUTES, 0, Interval.Type.EVERY), new Interval(20, TimeUnit.MINUTES, 0) });
        Profile saved = profiles().saveProfile(profile);
        // Stored and reloaded under the id that saveProfile returned.
        assertEquals(profile, profiles().loadProfile(saved.getId()));
        assertEquals(profile, new Profile().fromExportableString(profile.toExportableString()));
        // A line that cannot be parsed yields null rather than a profile.
        assertEquals(null, new Profile().fromExportableString("3,name,not an interval"));
    }
}
