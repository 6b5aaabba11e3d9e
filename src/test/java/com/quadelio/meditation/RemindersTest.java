/*
 * Tests the daily reminder and the statistics behind it. Turning reminders on through preferences
 * schedules an alarm, and the reminder broadcast posts a notification only when reminders are on,
 * no sitting is in progress, and today's sittings haven't suppressed it. A boot broadcast re-arms
 * the alarms. alarmFor searches the shadow alarm manager by each pending intent's action, and
 * remind sends the reminder broadcast and returns the notification posted under the reminder id,
 * or null. The other tests check streak counts in Statistics and the time helpers in StaticUtils.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelretor.meditation.R;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.SequenceData;
import com.quadelio.meditation.model.Sitting;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class RemindersTest extends AppTest {

    /**
     * Returns the first scheduled alarm whose saved intent has this action, or null if none
     * matches.
     */
    private ScheduledAlarm alarmFor(String action) {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private Notification remind() {
        app.sendBroadcast(new Intent(ReminderReceiver.REMINDER_INTENT));
        // Idling the main looper lets the broadcast receiver run before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(TimerActivity.REMINDER_NOTIFICATION);
    }

    @Test
    public void theReminderIsArmedAndNotifiesUntilTheTargetIsMet() {
        setPreference(R.string.KEY_REMINDER_TEXT, "Time to sit");
        setPreference(R.string.KEY_REMINDER_TIME, "7:30");
        setPreference(R.string.KEY_ENABLE_REMINDERS, true);
        // Enabling reminders after the text and time are set schedules the alarm at 7:30.
        ScheduledAlarm alarm = alarmFor(ReminderReceiver.REMINDER_INTENT);
        DateTime at = new DateTime(alarm.getTriggerAtMs());
        assertEquals(7, at.getHourOfDay());
        assertEquals(30, at.getMinuteOfHour());
        setPreference(R.string.KEY_REMINDER_TIME, "21:15");
        // Changing the time reschedules the alarm at the new hour.
        assertEquals(21, new DateTime(alarmFor(ReminderReceiver.REMINDER_INTENT).getTriggerAtMs()).getHourOfDay());

        Notification notification = remind();
        assertEquals("Meditation Reminder", shadowOf(notification).getContentTitle());
        assertEquals("Time to sit", shadowOf(notification).getContentText());
        // Handling a reminder also schedules the refresh alarm.
        assertTrue(alarmFor(ReminderReceiver.REMINDER_REFRESH_INTENT) != null);

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Sitting sitting = new Sitting();
        sitting.setStartDate(new DateTime());
        // A 1800-second sitting logged today suppresses the next reminder.
        sitting.setActualLength(30 * 60);
        DatabaseAdapter.getInstance(app).getSittingsDao().insertEntry(sitting);
        assertNull(remind());

        setPreference(R.string.KEY_ENABLE_REMINDERS, false);
        // Turning reminders off cancels the alarm.
        assertNull(alarmFor(ReminderReceiver.REMINDER_INTENT));
    }

    @Test
    public void noReminderWhenOffOrSittingAndBootReArmsTheAlarms() {
        // Reminders are off by default, so no notification is posted.
        assertNull(remind());
        setPreference(R.string.KEY_ENABLE_REMINDERS, true);
        // The in-progress flag suppresses the reminder even when reminders are on.
        PrefsUtils.getInstance(app).getSharedPreferences().edit()
                .putBoolean(PhoneStateController.MEDITATION_IN_PROGRESS_PREFERENCE, true).commit();
        assertNull(remind());

        // Emptying the schedule shows that the boot broadcast alone re-creates all three alarms.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarmFor(ReminderReceiver.REMINDER_INTENT) != null);
        assertTrue(alarmFor(ReminderReceiver.REMINDER_REFRESH_INTENT) != null);
        assertTrue(alarmFor(SittingsWidget.MIDNIGHT_REFRESH_INTENT) != null);
    }

    /**
     * Entry i is a sitting of that many seconds at noon, i days before today; zeros are skipped,
     * so those days have no sitting.
     */
    private static Statistics stats(int target, int... secondsPerDayBack) {
        DateTime today = new DateTime().withTime(12, 0, 0, 0);
        java.util.List<SequenceData> data = new java.util.ArrayList<>();
        for (int day = 0; day < secondsPerDayBack.length; day++) {
            if (secondsPerDayBack[day] > 0) {
                data.add(new SequenceData(secondsPerDayBack[day], today.minusDays(day)));
            }
        }
        return new Statistics(data.toArray(new SequenceData[0]), target, "0:00");
    }

    @Test
    public void streaksCountDaysThatMetTheTarget() {
        // nothing yet today: yesterday's run still counts
        Statistics run = stats(1800, 0, 1800, 2000);
        assertEquals(2, run.getCurrentSequence());
        assertEquals(0, run.getTimeForToday());

        // a day under target breaks the run
        Statistics broken = stats(1800, 1800, 600, 1800, 1800);
        assertEquals(1, broken.getCurrentSequence());
        assertEquals(2, broken.getLongestSequence());

        // sittings on the same day add up
        DateTime today = new DateTime();
        Statistics sameDay = new Statistics(new SequenceData[] { new SequenceData(900, today), new SequenceData(900, today) }, 1800, "0:00");
        assertEquals(1800, sameDay.getTimeForToday());
        assertTrue(sameDay.isTargetHitToday());
    }

    @Test
    public void dayStartOffsetsAndAlarmTimes() {
        // 04:30 gives -(4*60+30) = -270. 22:00 gives 24*60 - 22*60 = 120. Text that doesn't parse
        // gives 0.
        assertEquals(-270, StaticUtils.calculateStatsOffsetInMinutes("04:30"));
        assertEquals(120, StaticUtils.calculateStatsOffsetInMinutes("22:00"));
        assertEquals(0, StaticUtils.calculateStatsOffsetInMinutes("noon"));

        DateTime morning = new DateTime(2026, 3, 10, 10, 0);
        // From a 10:00 start, 20:00:01 is still ahead and stays on the same day, while 08:00:01
        // has passed and moves to the next day.
        assertEquals(new DateTime(2026, 3, 10, 20, 0, 1), StaticUtils.createFutureAlarmTimeBasedOnCurrentDateTime(20, 0, 1, morning));
        assertEquals(new DateTime(2026, 3, 11, 8, 0, 1), StaticUtils.createFutureAlarmTimeBasedOnCurrentDateTime(8, 0, 1, morning));
    }
}
