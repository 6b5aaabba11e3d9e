/*
 * Tests the settings screen and the backup, restore and export services behind it. Before each
 * test, AsyncTasks run inline and external storage is reported mounted, so files written by a
 * click exist by the next line. open builds the preference activity, and click sends a preference
 * through onPreferenceTreeClick and then idles the main looper. Later tests check bell-type
 * enabling, picking a media file, normalizing the daily target, logging, sending logs, and the
 * overnight automatic backup.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.pelretor.meditation.R;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;
import com.quadelio.meditation.service.BackupService;
import com.quadelio.meditation.service.SharedPreferenceExporter;

import java.io.File;
import java.util.EnumSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SettingsTest extends AppTest {

    private MeditationHelperPreferenceActivity settings;
    /**
     * Resolved once when the test object is built; every file check is relative to this directory.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void mountStorage() {
        // Runs each AsyncTask on the calling thread, so its result is visible right after the call
        // that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void open() {
        settings = Robolectric.buildActivity(MeditationHelperPreferenceActivity.class).setup().get();
    }

    private Preference preference(int key) {
        return settings.getPreferenceScreen().findPreference(app.getString(key));
    }

    private void click(int key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Calls the activity's click handler directly, then idles so the dialogs and posted work
        // it starts are done.
        settings.onPreferenceTreeClick(screen, screen.findPreference(app.getString(key)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return PrefsUtils.getInstance(app).getSharedPreferences();
    }

    @Test
    public void profilesAreBackedUpAndRestored() {
        ProfilesDao profiles = DatabaseAdapter.getInstance(app).getProfilesDao();
        Profile morning = profiles.saveProfile(new Profile("Morning", new Interval(25, TimeUnit.MINUTES, 0)));
        open();

        click(R.string.KEY_BACKUP_PROFILES);
        pressOk();
        // Confirming the backup writes the profiles file to the storage root.
        assertTrue(new File(storage, "meditation-profiles.txt").exists());

        profiles.deleteAllProfiles();
        click(R.string.KEY_RESTORE_PROFILES);
        // The restore chooser lists the root-level copy as "Latest" first.
        assertEquals("Latest", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        Profile restored = profiles.getAllProfiles().get(0);
        assertEquals(morning, restored);
        // The restored profile gets a new id but still compares equal, so equality here doesn't
        // depend on the id.
        assertTrue(restored.getId() != morning.getId());
    }

    @Test
    public void backupsRollAndKeepTheSevenNewest() throws Exception {
        File backups = new File(storage, BackupService.BACKUPS_DIRECTORY);
        backups.mkdirs();
        // Nine older copies whose names begin with a sortable timestamp, plus a current root copy
        // that the backup rolls in.
        for (int day = 1; day <= 9; day++) {
            new File(backups, "2026010" + day + "120000000-meditation-profiles.txt").createNewFile();
        }
        new File(storage, "meditation-profiles.txt").createNewFile();

        BackupService service = new BackupService();
        service.backup(app, true, EnumSet.of(BackupService.BackupType.PROFILES));

        String[][] available = service.getAvailableBackups(app, BackupService.BackupType.PROFILES);
        // "Latest" plus seven rolled copies: the one moved in just now, then day 9 down to day 4.
        assertEquals(8, available.length);
        assertEquals("Latest", available[0][0]);
        assertEquals(new File(storage, "meditation-profiles.txt").getAbsolutePath(), available[0][1]);
        // the copy moved in just now is the newest; of the older ones, the two oldest are gone
        assertTrue(available[1][1].endsWith("-meditation-profiles.txt"));
        // Labels are the file-name prefix reformatted as a readable timestamp.
        assertEquals("2026-01-09 12:00:00", available[2][0]);
        assertEquals("2026-01-04 12:00:00", available[7][0]);
    }

    @Test
    public void preferencesExportAndImportWithTheirTypes() {
        // One value of each stored type; the long uses 1 << 40, which is past the int range, to
        // show the type survives.
        prefs().edit().putBoolean("b", true).putInt("i", 7).putLong("l", 1L << 40).putFloat("f", 2.5f).putString("s", "text here").commit();
        Map<String, ?> before = prefs().getAll();
        new SharedPreferenceExporter("meditation-preferences.txt", app).doExportSynchronously();

        // Every value is changed or removed, so the import alone must bring each back.
        prefs().edit().putBoolean("b", false).putInt("i", 0).putLong("l", 0).putFloat("f", 0).remove("s").commit();
        assertTrue(new SharedPreferenceExporter("meditation-preferences.txt", app).doImportSynchronously().isSuccessful());

        // Map equality compares both values and boxed types, so a long that comes back as an int
        // would fail.
        assertEquals(before, prefs().getAll());
    }

    @Test
    public void theBellTypeEnablesOnlyItsChooserAndAPickedFileIsStored() {
        open();
        // With the default bell type, neither chooser is enabled.
        assertFalse(preference(R.string.KEY_CHOOSE_RINGTONE).isEnabled());
        assertFalse(preference(R.string.KEY_CHOOSE_MEDIA_FILE).isEnabled());
        // this host is above API 16: airplane mode can't be toggled
        assertFalse(preference(R.string.KEY_AUTO_AIRPLANE_MODE).isEnabled());

        prefs().edit().putString(app.getString(R.string.KEY_BELL_TYPE), app.getString(R.string.BELL_TYPE_FILE)).commit();
        // Idling lets the preference-change listener update which choosers are enabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preference(R.string.KEY_CHOOSE_RINGTONE).isEnabled());
        assertTrue(preference(R.string.KEY_CHOOSE_MEDIA_FILE).isEnabled());

        click(R.string.KEY_CHOOSE_MEDIA_FILE);
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The media file is picked through the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri chosen = Uri.parse("content://com.android.providers.media.documents/document/audio%3A12");
        // The picked URI is returned with a read grant and then stored as the sound file
        // preference.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(chosen).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertEquals(chosen, PrefsUtils.getInstance(app).getSoundFileUriPref());
    }

    @Test
    public void aBlankTargetIsStoredAsZeroAndLoggingSwitchesAtOnce() {
        open();
        prefs().edit().putString(app.getString(R.string.KEY_TARGET_DAILY_TIME), " ").commit();
        // A blank target is rewritten to "0" in storage, not just read as 0.
        assertEquals("0", prefs().getString(app.getString(R.string.KEY_TARGET_DAILY_TIME), null));
        assertEquals(0, PrefsUtils.getInstance(app).getDailyTargetInSeconds());

        prefs().edit().putBoolean(app.getString(R.string.KEY_ENABLE_LOGGING), true).commit();
        // Enabling logging takes effect immediately: the newest entry under the app's tag is this
        // message.
        Log.v("now logged");
        assertEquals("now logged", ShadowLog.getLogsForTag("com.pelretor.MeditationHelper").get(ShadowLog.getLogsForTag("com.pelretor.MeditationHelper").size() - 1).msg);
    }

    @Test
    public void logsReleaseNotesAndImportActions() {
        open();
        click(R.string.SEND_LOGS_KEY);
        // Sending logs starts an email intent with a fixed subject.
        Intent email = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Meditation Timer Bug Report", email.getStringExtra(Intent.EXTRA_SUBJECT));

        click(R.string.KEY_VIEW_RELEASE_NOTES);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // nothing to import without the free edition
        assertFalse(preference(R.string.KEY_IMPORT_DATA).isEnabled());
    }

    @Test
    public void theOvernightBroadcastBacksUpOnlyWhenAutomaticBackupIsOn() {
        prefs().edit().putBoolean(app.getString(R.string.KEY_ENABLE_AUTO_BACKUP), false).commit();
        app.sendBroadcast(new Intent(SittingsWidget.MIDNIGHT_REFRESH_INTENT));
        shadowOf(Looper.getMainLooper()).idle();
        // With automatic backup off, the broadcast writes no files.
        assertFalse(new File(storage, "meditation-sittings.txt").exists());

        prefs().edit().putBoolean(app.getString(R.string.KEY_ENABLE_AUTO_BACKUP), true).commit();
        app.sendBroadcast(new Intent(SittingsWidget.MIDNIGHT_REFRESH_INTENT));
        shadowOf(Looper.getMainLooper()).idle();
        // With it on, the broadcast writes all three exports to the storage root.
        for (String file : new String[] { "meditation-sittings.txt", "meditation-profiles.txt", "meditation-preferences.txt" }) {
            assertTrue(file, new File(storage, file).exists());
        }
    }
}
