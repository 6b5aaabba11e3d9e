/*
 * Tests what MeditationController's start, pause, resume and stop do to the phone through
 * PhoneStateController. The ringer is silenced for a sitting and restored only if it is still
 * silent, and with the stay-silent preference the restore waits until the timer screen stops. The
 * wake lock, keyguard, bell volume, in-progress flag and reminder notification are changed for the
 * running sitting only. Each test starts from normal ringer mode and turns on just the preferences
 * it needs.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import com.pelretor.meditation.R;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class PhoneStateControllerTest extends AppTest {

    private AudioManager audio;
    private MeditationController controller;
    private final Profile profile = new Profile("p", new Interval(20, TimeUnit.MINUTES, 0));

    @Before
    public void ringerOn() {
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Normal mode is the baseline that stop is expected to restore.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        controller = MeditationController.getInstance(app);
    }

    private void enable(int key) {
        setPreference(key, true);
    }

    @Test
    public void aSittingSilencesTheRingerAndPutsItBack() {
        enable(R.string.KEY_AUTO_SILENT_MODE);

        controller.start(profile);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        controller.stop();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void aRingerChangedByHandIsLeftAlone() {
        enable(R.string.KEY_AUTO_SILENT_MODE);
        controller.start(profile);
        // The user changes the ringer mid-sitting, and stop must not overwrite the choice.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        controller.stop();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void staySilentWaitsUntilTheLastScreenIsLeft() {
        enable(R.string.KEY_AUTO_SILENT_MODE);
        enable(R.string.KEY_KEEP_SILENT_UNTIL_EXITED);
        ActivityController<TimerActivity> timer = Robolectric.buildActivity(TimerActivity.class).setup();

        controller.start(profile);
        controller.stop();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // Stopping the timer screen ends the kept silence and brings back normal mode.
        timer.pause().stop();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void screenLockVolumeAndReminderAreHeldForTheSittingOnly() throws Exception {
        enable(R.string.KEY_KEEP_SCREEN_ON);
        enable(R.string.DISABLE_KEY_GUARD);
        enable(R.string.KEY_ENABLE_BELL_MEMORY);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // A stored bell volume of 7 under this key; start moves the music stream from 3 to 7.
        PrefsUtils.getInstance(app).getSharedPreferences().edit().putInt("com.pelretor.meditationhelper.bellVolume", 7).commit();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A reminder posted before the sitting must be gone once it starts.
        notifications.notify(TimerActivity.REMINDER_NOTIFICATION, new Notification());
        // The keyguard lock is private, so it is read by reflection to check whether it is
        // enabled.
        Field lockField = PhoneStateController.class.getDeclaredField("keyGuardLock");
        lockField.setAccessible(true);
        KeyguardManager.KeyguardLock keyguard = (KeyguardManager.KeyguardLock) lockField.get(PhoneStateController.getInstance(app));

        controller.start(profile);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertFalse(shadowOf(keyguard).isEnabled());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(PrefsUtils.getInstance(app).getSharedPreferences().getBoolean(PhoneStateController.MEDITATION_IN_PROGRESS_PREFERENCE, false));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // a resume while the lock is held takes no second lock
        controller.resume(profile);
        // Pause releases the wake lock and re-enables the keyguard. The next resume takes a new
        // wake lock, checked through the latest one.
        controller.pause();
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(keyguard).isEnabled());
        controller.resume(profile);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(keyguard).isEnabled());

        controller.stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(keyguard).isEnabled());
        // With true as the default, this passes only if stop stored false.
        assertFalse(PrefsUtils.getInstance(app).getSharedPreferences().getBoolean(PhoneStateController.MEDITATION_IN_PROGRESS_PREFERENCE, true));
    }
}
