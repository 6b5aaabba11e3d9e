/*
 * Tests how a rung bell becomes sound, vibration and a notification. It checks which media source
 * the newest player started, how a set of bells is spaced, what the vibration and notification
 * preferences change, and how repeating and muted alarms behave around the end of a sitting. A
 * create listener records every MediaPlayer so played() can inspect the newest one. Tests either
 * ring directly through MeditationController.ringBell or start a profile and fire the alarms it
 * schedules.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.pelretor.meditation.R;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class BellRingerTest extends AppTest {

    /**
     * Filled by the create listener in creation order, so the last entry belongs to the bell rung
     * most recently. Tests clear it so that only later bells are counted.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MeditationController controller;

    @Before
    public void recordPlayers() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = MeditationController.getInstance(app);
    }

    /** The sound of the bell last played. */
    private DataSource played() {
        // Throws if no player was created. The assertion fails if the newest player was prepared
        // but never reached STARTED.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        return shadowOf(player).getDataSource();
    }

    private void ring(AlarmType type) {
        controller.ringBell(System.currentTimeMillis(), type, "bell", 0, 0);
    }

    private DataSource source(String uri) {
        return DataSource.toDataSource(app, Uri.parse(uri));
    }

    /**
     * The bundled bell's URI is built from the package and the raw resource id. The played source
     * must equal it whenever no other sound applies.
     */
    private static final String BUNDLED_BELL = "android.resource://com.pelretor.meditation/" + R.raw.longer_bell_ogg;

    @Test
    public void anAlarmDuringASittingRingsTheBundledBell() {
        controller.start(new Profile("p", new Interval(20, TimeUnit.MINUTES, 0), new Interval(1, TimeUnit.MINUTES, 0)));
        // The first held alarm is taken as the start bell, and its type is asserted rather than
        // assumed.
        ScheduledAlarm startBell = sittingAlarms().get(0);
        assertEquals(AlarmType.START.name(), type(startBell));

        fireAlarm(startBell);

        assertEquals(source(BUNDLED_BELL), played());
    }

    @Test
    public void theBellTypeChoosesTheSound() throws Exception {
        String ringtone = "content://media/internal/audio/media/7";
        setPreference(R.string.KEY_CHOOSE_RINGTONE, ringtone);
        // The bell type preference stores the option's string resource text, and ringtone mode
        // then plays the URI saved under KEY_CHOOSE_RINGTONE.
        setPreference(R.string.KEY_BELL_TYPE, app.getString(R.string.BELL_TYPE_RINGTONE));
        ring(AlarmType.START);
        assertEquals(source(ringtone), played());
        players.clear();

        // A real file in app storage, so its file URI can be opened. The media info provider set
        // in AppTest serves it as playable, whatever it contains.
        File file = new File(app.getFilesDir(), "gong.ogg");
        try (FileWriter out = new FileWriter(file)) {
            out.write("ogg");
        }
        String fileUri = Uri.fromFile(file).toString();
        setPreference(R.string.KEY_CHOOSE_MEDIA_FILE, fileUri);
        setPreference(R.string.KEY_BELL_TYPE, app.getString(R.string.BELL_TYPE_FILE));
        ring(AlarmType.START);
        assertEquals(source(fileUri), played());

        // a sound file that can't be opened falls back to the bundled bell
        file.delete();
        ring(AlarmType.START);
        assertEquals(source(BUNDLED_BELL), played());
    }

    @Test
    public void aSetOfBellsRingsOneGapApart() {
        setPreference(R.string.KEY_SPECIFY_BELL_DELAY, true);
        setPreference(R.string.KEY_BELL_DELAY, "0.3");
        // 0.3 reads back as 300, so the gap is entered in seconds and returned in milliseconds.
        assertEquals(300, PrefsUtils.getInstance(app).getGapBetweenBells());

        long before = System.nanoTime();
        // Two bells of one set, indexes 0 and 1, with a 300 ms gap. Both calls together must take
        // at least 300 ms, so the gap is waited out before ringBell returns.
        controller.ringBell(System.currentTimeMillis(), AlarmType.FINISHED, "end", 0, 300);
        controller.ringBell(System.currentTimeMillis(), AlarmType.FINISHED, "end", 1, 300);

        assertEquals(2, players.size());
        assertTrue((System.nanoTime() - before) / 1000000 >= 300);
    }

    @Test
    public void vibrationAndNotificationFollowTheirSettings() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ring(AlarmType.INTERVAL);
        // With neither preference set, nothing vibrates and nothing is posted.
        assertNull(shadowOf(vibrator).getPattern());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        setPreference(R.string.KEY_ENABLE_BELL_NOTIFICATION_VIBRATE, true);
        setPreference(R.string.KEY_ENABLE_BELL_NOTIFICATIONS, true);
        players.clear();
        ring(AlarmType.INTERVAL);
        assertEquals(1, players.size());
        // With sound and vibration the pattern has six entries. Vibrate-only below uses a
        // two-entry pattern and creates no player.
        assertEquals(6, shadowOf(vibrator).getPattern().length);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Meditation Helper: Interval Bell", shadowOf(notification).getContentTitle());
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Rung bell at "));

        // vibrate only: no sound
        setPreference(R.string.KEY_ENABLE_BELL_VIBRATE_ONLY, true);
        players.clear();
        ring(AlarmType.FINISHED);
        assertTrue(players.isEmpty());
        assertEquals(2, shadowOf(vibrator).getPattern().length);
    }

    @Test
    public void repeatingBellsRepeatWhileRunningAndEndBellsRingAfterTheEnd() {
        // A 20-minute sitting with one bell every 5 minutes. The alarms are told apart by flags:
        // the repeating one carries FLAG_REPEATING, and the last alarm with FLAG_RING_BELL but not
        // FLAG_REPEATING is kept as the end bell.
        controller.start(new Profile("p", new Interval(20, TimeUnit.MINUTES, 0), new Interval(0, TimeUnit.MINUTES, 0, Interval.Type.AT, 0),
                new Interval[] { new Interval(5, TimeUnit.MINUTES, 0, Interval.Type.EVERY) }));
        ScheduledAlarm endBell = null, repeating = null;
        for (ScheduledAlarm alarm : sittingAlarms()) {
            if ((flags(alarm) & AlarmGenerator.FLAG_REPEATING) != 0) {
                repeating = alarm;
            } else if ((flags(alarm) & AlarmGenerator.FLAG_RING_BELL) != 0) {
                endBell = alarm;
            }
        }
        fireAlarm(repeating);
        assertEquals(1, players.size());
        ScheduledAlarm next = sittingAlarms().get(0);
        // Firing the repeating bell rings once and schedules the next one 5 × 60000 = 300000 ms
        // after the fired trigger time, taken here as the first held alarm.
        assertEquals(repeating.getTriggerAtMs() + 5 * 60000, next.getTriggerAtMs());

        // the session-finished alarm ends the sitting; a repeating bell delivered after that is
        // neither rung nor repeated, the end bell still rings
        controller.finished(System.currentTimeMillis());
        // After finished, two sitting alarms are still held, and the end bell is one of them.
        assertEquals(2, sittingAlarms().size());
        assertTrue(sittingAlarms().contains(endBell));
        // The rescheduled repeating intent is delivered directly as a broadcast. Afterwards the
        // player count stays 1 and the alarm count stays 2.
        app.sendBroadcast(shadowOf(next.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, players.size());
        assertEquals(2, sittingAlarms().size());

        fireAlarm(endBell);
        assertEquals(2, players.size());
    }

    @Test
    public void aMutedBellStaysSilent() {
        // The second interval's length equals the sitting's 20 minutes. Every alarm flagged
        // FLAG_BELL_MUTED is fired, and none may create a player.
        controller.start(new Profile("p", new Interval(20, TimeUnit.MINUTES, 0), new Interval(0, TimeUnit.MINUTES, 0, Interval.Type.AT, 0),
                new Interval[] { new Interval(20, TimeUnit.MINUTES, 0) }));
        for (ScheduledAlarm alarm : sittingAlarms()) {
            if ((flags(alarm) & AlarmGenerator.FLAG_BELL_MUTED) != 0) {
                fireAlarm(alarm);
            }
        }
        assertTrue(players.isEmpty());
    }
}
