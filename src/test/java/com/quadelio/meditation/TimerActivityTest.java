/*
 * Drives TimerActivity through Robolectric as a user would: it clicks buttons, idles the main
 * looper to move the clock, and runs the started timer service by hand. It then checks the
 * countdown text, the alarms scheduled for the sitting and the sittings stored in the database.
 * Each test assigns the shared activity field first, because the text and click helpers read their
 * views from it.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.pelretor.meditation.R;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.Sitting;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@Config(instrumentedPackages = "com.quadelio.meditation")
public class TimerActivityTest extends AppTest {

    /**
     * Must be set at the start of each test, before text() or click() is called.
     */
    private TimerActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        ((Button) activity.findViewById(id)).performClick();
    }

    /**
     * Advances the looper's clock and runs every task that falls due in that span, which is what
     * ticks the countdown forward.
     */
    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Robolectric records startService() and runs nothing: this plays Android's part. */
    private ServiceController<MeditationTimerService> runStartedService() {
        // Takes the intent that the start click recorded, then creates the service and delivers
        // one start command (flags 0, start id 1). Call it only after a click that starts the
        // service.
        return Robolectric.buildService(MeditationTimerService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void startsOnTheDefaultProfile() {
        activity = Robolectric.buildActivity(TimerActivity.class).setup().get();

        assertEquals("30 Minutes", activity.getCurrentProfile().getName());
        assertEquals("1:00", text(R.id.preparationTimeView));
        assertEquals("30:00", text(R.id.countdownView));
    }

    @Test
    public void startPauseResumeAndStopRecordTheSitting() {
        activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
        click(R.id.startButton);
        // Alarm times later in the test are checked against this start time.
        long start = MeditationController.getInstance(app).currentState().getStartTime();
        ServiceController<MeditationTimerService> service = runStartedService();
        assertEquals("Meditation in Progress",
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
        // start bell, end bell, interval bell and the session-finished alarm
        assertEquals(4, sittingAlarms().size());

        // Two minutes is one minute of preparation and one of sitting, so the preparation shows
        // 0:00 and the countdown 29:00.
        idle(Duration.ofMinutes(2));
        assertEquals("0:00", text(R.id.preparationTimeView));
        assertEquals("29:00", text(R.id.countdownView));

        click(R.id.startButton);
        assertEquals("Resume", text(R.id.startButton));
        // Pausing takes every sitting alarm off the schedule.
        assertTrue(sittingAlarms().isEmpty());
        idle(Duration.ofMinutes(1));
        assertEquals("29:00", text(R.id.countdownView));

        click(R.id.startButton);
        // the start bell is past; the rest move on by the minute paused
        List<ScheduledAlarm> alarms = sittingAlarms();
        assertEquals(3, alarms.size());
        // Worked example: 1 minute of preparation, plus 1 minute paused, plus 30 minutes of
        // sitting puts the session end 32 minutes after start.
        long sessionEnd = start + Duration.ofMinutes(1 + 1 + 30).toMillis();
        assertEquals(sessionEnd, alarms.get(alarms.size() - 1).getTriggerAtMs());

        // After resuming, three more minutes take the countdown from 29:00 to 26:00.
        idle(Duration.ofMinutes(3));
        assertEquals("26:00", text(R.id.countdownView));
        click(R.id.stopButton);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Start", text(R.id.startButton));
        assertEquals("30:00", text(R.id.countdownView));
        // Stopping must have written exactly one sitting.
        Sitting[] sittings = DatabaseAdapter.getInstance(app).getSittingsDao().getAllEntriesAsSittings(app);
        assertEquals(1, sittings.length);
        // 6 minutes since start, less a minute paused and a minute of preparation
        assertEquals(240, sittings[0].getActualLength());
        assertNotNull(sittings[0].getEndDate());
    }

    @Test
    public void sessionFinishedAlarmEndsTheSittingByItself() {
        activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
        click(R.id.startButton);
        runStartedService();

        // Thirty-one minutes covers the preparation and the full 30 minutes of sitting.
        // Robolectric only records alarms, so the finishing alarm still has to be fired by hand.
        idle(Duration.ofMinutes(31));
        // Keeps the last alarm carrying the session-finished flag. It stays null if none is found.
        ScheduledAlarm finishing = null;
        for (ScheduledAlarm alarm : sittingAlarms()) {
            if ((flags(alarm) & AlarmGenerator.FLAG_MEDITATION_SESSION_FINISHED) != 0) {
                finishing = alarm;
            }
        }
        fireAlarm(finishing);

        assertEquals("Start", text(R.id.startButton));
        assertEquals("30:00", text(R.id.countdownView));
        Sitting[] sittings = DatabaseAdapter.getInstance(app).getSittingsDao().getAllEntriesAsSittings(app);
        assertEquals(1, sittings.length);
        // 1800 seconds is the full 30 minutes, with nothing paused.
        assertEquals(1800, sittings[0].getActualLength());
        // the end bell at the same time stays scheduled to ring
        assertEquals(1, sittingAlarms().size());
        assertEquals(AlarmType.FINISHED.name(), type(sittingAlarms().get(0)));
    }
}
