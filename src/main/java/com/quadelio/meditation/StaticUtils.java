/*
 * Static helpers that format Joda date-times, read and write typed values in the default
 * SharedPreferences, build notifications and dialogs, and schedule a daily wake-up broadcast. The
 * day-start time is stored as an "hh:mm" string and feeds two paths. calculateStatsOffsetInMinutes
 * turns it into a minute offset that shifts "now" so a day can begin at a time other than
 * midnight. createOvernightRefreshAlarm parses the same string and passes it to
 * createFutureAlarmTimeBasedOnCurrentDateTime, which picks the next occurrence of that time, today
 * or tomorrow, in the default time zone.
 */
package com.quadelio.meditation;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.pelretor.meditation.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StaticUtils {

    /**
     * All formatters use 24-hour fields; Joda formatters are immutable and thread-safe, so one
     * shared instance per pattern is enough.
     */
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public static final DateTimeFormatter TIME_FORMAT_WITH_TIMEZONE = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss z");

    public static final DateTimeFormatter DAY_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

    public static final DateTimeFormatter READABLE_DATE_FORMAT = DateTimeFormat.forPattern("dd MMMM yyyy");

    public static final DateTimeFormatter VERBOSE_READABLE_DATE_FORMAT = DateTimeFormat.forPattern("E dd MMMM yyyy");

    public static final DateTimeFormatter READABLE_TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");
    
    public static final DateTimeFormatter VERBOSE_READABLE_TIME_FORMAT = DateTimeFormat.forPattern("HH:mm:ss");    


    public static String formatReadableDateTime(DateTime time) {
        // The "z" field prints the zone's short name, which makes log lines comparable across
        // daylight-saving changes.
        return TIME_FORMAT_WITH_TIMEZONE.print(time);
    }

    /**
     * Verifies that the URI can be opened for reading.
     * 
     * @param uri
     * @param app
     * @return true if URI exists
     */
    public static boolean uriExists(Uri uri, Context app) {
        // The flag is set only after openFileDescriptor returns, so a FileNotFoundException leaves
        // it false; any other exception propagates to the caller.
        boolean exists = false;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = app.getContentResolver().openFileDescriptor(uri, "r");
            exists = true;
        } catch (FileNotFoundException e) {
        } finally {
            // The descriptor is closed whenever it was opened so the check holds nothing open, and
            // a failed close does not change the answer.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException closeEx) {
                    // closing failures are ignored
                }
            }
        }

        return exists;
    }

    public static Notification createNotification(String msgTitle, String msg, Context context) {
        // A defaults mask of 0 applies no default sound, vibration or lights.
        return createNotification(msgTitle, msg, context, 0);
    }

    public static <V> V getPreferenceValue(Context context, int prefKeyId, Class<V> clazz, V defVal) {
        // Resolves the key from a string resource, then delegates to the String-key overload.
        return getPreferenceValue(context, context.getResources().getString(prefKeyId), clazz, defVal);
    }

    public static <V> V getPreferenceValue(Context context, String prefKey, Class<V> clazz, V defVal) {
        // Dispatch is on the simple class name, so only Boolean, Long, Integer, String and Float
        // are supported.
        String className = clazz.getSimpleName();

        V result = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // When the key is absent the method returns defVal for any class without checking the
        // type, so an unsupported class throws only once the key exists.
        if (prefs.contains(prefKey)) {
            if (Boolean.class.getSimpleName().equals(className)) {
                // The default is unboxed here and in the Long, Integer and Float branches, so
                // defVal must be non-null for those types when the key is stored; a stored value
                // of another type makes SharedPreferences throw ClassCastException.
                result = clazz.cast(Boolean.valueOf(prefs.getBoolean(prefKey, (Boolean)defVal)));
            } else if (Long.class.getSimpleName().equals(className)) {
                result = clazz.cast(prefs.getLong(prefKey, (Long)defVal));
            } else if (Integer.class.getSimpleName().equals(className)) {
                result = clazz.cast(prefs.getInt(prefKey, (Integer)defVal));
            } else if (String.class.getSimpleName().equals(className)) {
                result = clazz.cast(prefs.getString(prefKey, (String)defVal));
            } else if (Float.class.getSimpleName().equals(className)) {
                result = clazz.cast(prefs.getFloat(prefKey, (Float)defVal));
            } else {
                throw new IllegalArgumentException("Unrecognized preference type: " + className);
            }
        }

        // A stored String that comes back null also falls back to defVal.
        if (result == null) {
            result = defVal;
        }

        return result;
    }

    public final static void updateSharedPreference(Context context, int key, String value, Class<?> clazz) {
        // Resolves the key from a string resource, then delegates to the String-key overload.
        updateSharedPreference(context, context.getResources().getString(key), value, clazz);
    }

    public final static void updateSharedPreference(Context context, String key, String value, Class<?> clazz) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // The value arrives as text and is parsed to the stored type: "true" in any case gives
        // true and any other text false; only the Long branch trims, so " 5" is accepted as a Long
        // but throws NumberFormatException as an Integer or Float.
        String className = clazz.getSimpleName();
        try {
            if (Boolean.class.getSimpleName().equals(className)) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else if (Long.class.getSimpleName().equals(className)) {
                editor.putLong(key, Long.parseLong(value.trim()));
            } else if (Integer.class.getSimpleName().equals(className)) {
                editor.putInt(key, Integer.parseInt(value));
            } else if (String.class.getSimpleName().equals(className)) {
                editor.putString(key, value);
            } else if (Float.class.getSimpleName().equals(className)) {
                editor.putFloat(key, Float.parseFloat(value));
            } else {
                throw new IllegalArgumentException("Unrecognized preference type: " + className);
            }
        } finally {
            // commit runs even when parsing throws or the type is unrecognized; in that case no
            // put was staged, so nothing changes and the exception still propagates.
            editor.commit();
        }
    }

    public static Notification createNotification(String msgTitle, String msg, Context context, int defaultsMask) {
        // Tapping the notification opens TimerActivity through a PendingIntent with request code
        // 0.
        Notification notification = new Notification(R.drawable.icon, msg, System.currentTimeMillis());

        Intent startTimerIntent = new Intent(context, TimerActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startTimerIntent, 0);

        notification.setLatestEventInfo(context, msgTitle, msg, contentIntent);

        // defaults is replaced with the mask rather than combined, while FLAG_AUTO_CANCEL is added
        // so the notification disappears once tapped.
        notification.defaults = defaultsMask;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    public static String formatVerboseReadableTime(DateTime date) {
        // These four formatters map a null date to an empty string so callers can show a blank
        // field.
        return date == null ? "" : VERBOSE_READABLE_TIME_FORMAT.print(date);
    }
    
    public static String formatReadableDate(DateTime date) {
        return date == null ? "" : READABLE_DATE_FORMAT.print(date);
    }

    public static String formatVerboseReadableDate(DateTime date) {
        return date == null ? "" : VERBOSE_READABLE_DATE_FORMAT.print(date);
    }

    public static String formatReadableTime(DateTime date) {
        return date == null ? "" : READABLE_TIME_FORMAT.print(date);
    }

    public static void displayWarningMessage(Context context, String msg) {
        displayWarningMessage(context, msg, null);
    }

    public static void displayConfirmationDialog(String message, Context context, final ConfirmationCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is not cancelable, so the back key cannot dismiss it; the user must press a
        // button, and each button calls exactly one callback method.
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.onConfirm();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.onCancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void displayWarningMessage(Context context, String msg, DialogInterface.OnClickListener listener) {
        // A null listener is allowed; the Ok button then just dismisses the dialog.
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setTitle("Warning").setPositiveButton("Ok", listener).create().show();
    }

    public static String getDayStartTimeFromPreferences(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Resources resources = context.getResources();
        
        // Falls back to the default resource when the user never set a value; the result is
        // expected in "hh:mm" form.
        String dayStartTime = sharedPrefs.getString(resources.getString(R.string.KEY_DAY_START_TIME), resources.getString(R.string.DEFAULT_DAY_START_TIME) );
        return dayStartTime;
    }

    
    public static int calculateStatsOffsetInMinutes(Context context) {
        return calculateStatsOffsetInMinutes(getDayStartTimeFromPreferences(context));
    }
    
    public static DateTime getDateTimeNowForCurrentTimezone() {
        // The Joda zone is derived from the platform default TimeZone so times match the device
        // clock.
        return new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }
    
    public static DateTime getDateTimeForCurrentTimezone(long time) {
        return new DateTime(time, DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }    
    

    /**
     * @param startTime String of this format: hh:mm
     * @return integer number of minutes
     */
    public static int calculateStatsOffsetInMinutes(String startTime) {
        // Start times before noon give a negative offset, e.g. "05:30" gives -(5*60+30) = -330;
        // later ones give the minutes left until midnight, e.g. "22:30" gives (23-22)*60 + (60-30)
        // = 90; text without exactly two ":" tokens gives 0, and non-numeric parts throw
        // NumberFormatException.
        int result = 0;
        StringTokenizer tok = new StringTokenizer(startTime, ":");
        if (tok.countTokens() == 2) {
            int hour = Integer.parseInt(tok.nextToken());
            int min = Integer.parseInt(tok.nextToken());
            if (hour < 12) {
                result = -(hour * 60 + min);
            } else {
                result = (23 - hour) * 60 + (60 - min);
            }
        }
        return result;
    }

    

    public static void createOvernightRefreshAlarm(Context context, String intentKey) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A broadcast PendingIntent with the same action and request code 0 matches an earlier
        // one, so each call replaces the previous alarm for that key rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(intentKey),
                    0);

        String startTime = StaticUtils.getDayStartTimeFromPreferences(context);

        // If the stored time does not split into two tokens, the alarm falls back to midnight.
        int hour = 0, min = 0;
            StringTokenizer tok = new StringTokenizer(startTime, ":");
            if (tok.countTokens() == 2) {
                hour = Integer.parseInt(tok.nextToken());
                min = Integer.parseInt(tok.nextToken());
            }

        DateTime time = createFutureAlarmTimeBasedOnCurrentDateTime(hour, min, 1); // Set the ticker at 1 sec past start of day
        Log.verbose("Setting alarm to refresh [" + intentKey + "] at: " + StaticUtils.TIME_FORMAT_WITH_TIMEZONE.print(time));
        // RTC_WAKEUP uses wall-clock milliseconds and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getMillis(), pendingIntent);
    }

    
    public static DateTime createFutureAlarmTimeBasedOnCurrentDateTime(int hour, int minute, int second) {
        return createFutureAlarmTimeBasedOnCurrentDateTime(hour, minute, second, StaticUtils.getDateTimeNowForCurrentTimezone());
    }
    
    /**
     * Creates a future time based on the hour:minute:second given.
     * 
     * If the time is before that for now, then set the reminder for tomorrow at the designated time
     */
    /* package */static DateTime createFutureAlarmTimeBasedOnCurrentDateTime(int hour, int minute, int second, DateTime now) {
        DateTime alarmReminder = null;
        int usedHour = hour;
        do {
            try {
                alarmReminder = now.withHourOfDay(usedHour).withMinuteOfHour(minute).withSecondOfMinute(second);
            } catch (IllegalArgumentException ex) {
                Log.verbose("Illegal alarm time. Incrementing hour: " + ex.getMessage());
                usedHour++;
            }
        } while (alarmReminder == null);
        Log.verbose("Reminder time: " + StaticUtils.formatReadableDateTime(alarmReminder));
        Log.verbose("Now: " + StaticUtils.formatReadableDateTime(now));

        // Reminder time after today's is set automatically. However if
        // Reminder time is before today's time, set it for tomorrow.
        DateTime checkedReminder = null;
        // A time equal to now counts as future, since isBefore is false. Example: now 23:00,
        // requested 06:00:01, gives today 06:00:01, which is past, so the result is tomorrow
        // 06:00:01.
        if (alarmReminder.isBefore(now)) {
            Log.verbose("Reminder time " + StaticUtils.formatReadableDateTime(alarmReminder)
                    + " is in past. Setting reminder for tomorrow...");
            usedHour = hour;
            do {
                try {
                    // The requested hour is applied again after adding a day because the hour that
                    // worked today may differ from tomorrow's; minute and second carry over from
                    // alarmReminder.
                    checkedReminder = alarmReminder.plusDays(1).withHourOfDay(usedHour);
                } catch (IllegalArgumentException ex) {
                    Log.verbose("Illegal alarm time. Incrementing hour: " + ex.getMessage());
                    usedHour++;
                }
            } while (checkedReminder == null);
        } else {
            checkedReminder = alarmReminder;
        }
        Log.verbose("Created alarm time: " + StaticUtils.formatReadableDateTime(checkedReminder));
        return checkedReminder;
    }

    /**
     * Callback for displayConfirmationDialog: onConfirm must be implemented, while onCancel is an
     * optional no-op.
     */
    public static abstract class ConfirmationCallback {
        public void onCancel() {

        }

        public abstract void onConfirm();
    }


}
