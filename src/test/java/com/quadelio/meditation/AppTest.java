/*
 * Base class for Robolectric tests that drive the whole app. Before each test, startProcess uses
 * reflection to wipe the cached instance inside every listed singleton holder and both static
 * local broadcast managers. It gives every media source a 2000 ms duration so players can start,
 * and only then fetches the lazily loaded application. Subclasses use the helpers to read the
 * sitting alarms AlarmManager holds, set preferences, fire alarms, press dialog buttons, choose
 * menu items and delete list rows. menu, fireAlarm and pressOk idle the main looper so posted work
 * has run before assertions.
 */
package com.quadelio.meditation;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.service.DataImporter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each test starts the app as a new process would: the app's singletons and the cached local
 * broadcast manager are cleared, then Robolectric creates MeditationHelperApp from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTest {

    protected Application app;

    @Before
    public void startProcess() throws Exception {
        // Each holder's SINGLETON field holds a Singleton whose instance field caches the object.
        // Nulling it makes the next getInstance build a fresh object for this test's application
        // instead of reusing an earlier test's.
        Field instance = Singleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        for (Class<?> owner : new Class<?>[] { PrefsUtils.class, MeditationController.class, AlarmController.class,
                SittingUpdater.class, BellRinger.class, PhoneStateController.class, ReminderController.class,
                DatabaseAdapter.class, DataImporter.class }) {
            Field singleton = owner.getDeclaredField("SINGLETON");
            singleton.setAccessible(true);
            instance.set(singleton.get(null), null);
        }
        // Both the app's cached manager and the support library's own static one are cleared.
        // Leaving either would hand this test a manager bound to the previous test's application.
        clearStatic(LocalBroadcastUtils.class, "lbm");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // Robolectric's MediaPlayer plays nothing until it knows the media: the device's part.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Fetched last: with lazy loading the application is created on this first access, after
        // the singletons are cleared, so its start-up code builds fresh ones.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The field must exist under exactly this name, or getDeclaredField throws
     * NoSuchFieldException and the test setup fails.
     */
    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The alarms AlarmManager holds for AlarmReceiver, that is, the sitting's alarms. */
    protected List<ScheduledAlarm> sittingAlarms() {
        List<ScheduledAlarm> alarms = new ArrayList<>();
        // Each alarm's PendingIntent is unwrapped to the intent it was built from. Only intents
        // explicitly aimed at AlarmReceiver count, and the null check skips intents that name no
        // component.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    protected void setPreference(int key, Object value) {
        // The value goes as its text plus its runtime class, e.g. true becomes "true" with
        // Boolean.class and "0.3" stays a String.
        StaticUtils.updateSharedPreference(app, key, value.toString(), value.getClass());
    }

    /** Chooses an options menu item, as ActionBarSherlock hands it on. */
    protected static void menu(android.app.Activity activity, int id) {
        // The fake item carries only the id. Idling the looper lets work the selection posts
        // finish before this returns.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Delivers an alarm AlarmManager holds, as the device does at its time. */
    protected void fireAlarm(ScheduledAlarm alarm) {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Presses Ok (or Yes) on the dialog shown last. */
    protected static void pressOk() {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static int flags(ScheduledAlarm alarm) {
        // An intent without the extra yields 0, i.e. no flag bits set.
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmGenerator.EXTRA_FLAGS, 0);
    }

    protected static String type(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra(AlarmGenerator.EXTRA_ALARM_TYPE);
    }

    /** Long press, then the action mode's delete item, as a user does. */
    protected static void longPressAndDelete(android.app.ListActivity activity, int position) throws Exception {
        android.widget.ListView list = activity.getListView();
        // Passes the position as both position and row id, with a null row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        android.view.View decor = activity.getWindow().getDecorView();
        // The activity does not expose the action mode the long press starts, so it is read from
        // the decor view's private field. Item 0 of its menu is taken as the delete action.
        Field modeField = decor.getClass().getDeclaredField("mPrimaryActionMode");
        modeField.setAccessible(true);
        android.view.ActionMode mode = (android.view.ActionMode) modeField.get(decor);
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
    }

}
