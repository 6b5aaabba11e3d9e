/*
 * Checks timing rules against Robolectric's shadow clock, which MeditationState and the alarm code
 * read as the current time. One test covers how MeditationState counts elapsed and paused time.
 * Another covers the offsets AlarmGenerator gives for a profile, both from the start and after a
 * resume. The third covers how AlarmController marks a second alarm scheduled for the same moment.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadelio.meditation.AlarmGenerator.Alarm;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@Config(instrumentedPackages = "com.quadelio.meditation")
public class TimingRulesTest extends AppTest {

    /**
     * Moves the shadow system clock forward, so the next reads of the time see it.
     */
    private static void advance(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    @Test
    public void elapsedTimeLeavesOutPausesAndStopsAtTheEnd() {
        MeditationState state = MeditationState.startMeditation();
        advance(10);
        state.pause();
        advance(5);
        MeditationState.Snapshot paused = state.snapshot();
        assertTrue(paused.isPaused());
        // The 10 seconds before the pause count as elapsed; the 5 seconds paused do not.
        assertEquals(10, paused.getElapsedTime(java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(5, paused.getPausedTime(java.util.concurrent.TimeUnit.SECONDS));

        state.resume();
        advance(3);
        state.pause();
        advance(4);
        // stopping while paused still counts that pause
        state.stop();
        advance(100);
        MeditationState.Snapshot finished = state.snapshot();
        assertTrue(finished.isFinished());
        // Trace: elapsed is 10 + 3 = 13 seconds and paused is 5 + 4 = 9 seconds. The 100 seconds
        // after stop change neither.
        assertEquals(13, finished.getElapsedTime(java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(9, finished.getPausedTime(java.util.concurrent.TimeUnit.SECONDS));
    }

    /**
     * Turns each alarm's time into whole seconds after start. Integer division drops any leftover
     * milliseconds.
     */
    private static List<Long> offsets(List<Alarm> alarms, long start) {
        List<Long> offsets = new ArrayList<>();
        for (Alarm alarm : alarms) {
            offsets.add((alarm.getTime() - start) / 1000);
        }
        return offsets;
    }

    @Test
    public void alarmTimesFollowTheProfileAndLeaveOutPastBells() {
        // The profile has a 60-second sitting with two end bells, 10 seconds of preparation and
        // one bell every 20 seconds.
        Profile profile = new Profile("p", new Interval(60, TimeUnit.SECONDS, 0, Interval.Type.AT, 2),
                new Interval(10, TimeUnit.SECONDS, 0), new Interval[] {
                        new Interval(20, TimeUnit.SECONDS, 0, Interval.Type.EVERY) });
        AlarmGenerator generator = new AlarmGenerator(app);
        MeditationState state = MeditationState.startMeditation();
        long start = state.startingSnapshot().getStartTime();

        List<Alarm> alarms = generator.generateAlarms(profile, state.startingSnapshot());
        // start bell; two end bells one gap (5 s) apart and the session-finished alarm; the
        // repeating bell's first time
        assertEquals(List.of(10L, 70L, 75L, 70L, 30L), offsets(alarms, start));
        assertTrue(alarms.get(3).hasFlag(AlarmGenerator.FLAG_MEDITATION_SESSION_FINISHED));
        assertTrue(alarms.get(4).hasFlag(AlarmGenerator.FLAG_REPEATING));

        // on resume at 45 s the start bell is past and the repeating bell moves to its next time
        assertEquals(List.of(70L, 75L, 70L, 50L), offsets(generator.generateAlarms(profile, state.snapshot(start + 45000)), start));

        // An open-ended sitting gets no end bells and no finished alarm, leaving only the start
        // bell and the repeating bell.
        profile.setSittingTime(new Interval(0, TimeUnit.SECONDS, 0, Interval.Type.OPEN_ENDED));
        assertEquals(List.of(10L, 30L), offsets(generator.generateAlarms(profile, state.startingSnapshot()), start));
    }

    @Test
    public void aSecondAlarmAtTheSameTimeIsMuted() {
        // The two alarms share a time but differ in name and type. Only the one scheduled second
        // gains the muted flag.
        AlarmController controller = AlarmController.getInstance(app);
        long time = System.currentTimeMillis() + 60000;
        controller.scheduleAlarm(new Alarm(time, "a", AlarmGenerator.FLAG_RING_BELL, 0, AlarmType.FINISHED, "f", 0, 0));
        controller.scheduleAlarm(new Alarm(time, "b", AlarmGenerator.FLAG_RING_BELL, 0, AlarmType.INTERVAL, "i", 0, 0));

        assertEquals(AlarmGenerator.FLAG_RING_BELL, flags(sittingAlarms().get(0)));
        assertEquals(AlarmGenerator.FLAG_RING_BELL | AlarmGenerator.FLAG_BELL_MUTED, flags(sittingAlarms().get(1)));
    }
}
