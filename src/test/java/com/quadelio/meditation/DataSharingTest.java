/*
 * Tests both sides of data sharing. The app's own content provider answers profile, sitting and
 * preference queries with one exportable string per row and refuses writes. A free edition's
 * provider is installed over export files in a temporary folder, and its data is imported. The
 * first start of TimerActivity imports everything off the main thread and reports it in a dialog,
 * while the settings screen imports one chosen kind and skips a malformed row.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceScreen;

import com.pelretor.meditation.R;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.Sitting;
import com.quadelio.meditation.model.TimeUnit;

import freeedition.FreeEditionProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class DataSharingTest extends AppTest {

    /**
     * Base URI of this app's provider; the path after it selects which data is served.
     */
    private static final String OWN = "content://com.pelretor.meditation.provider/";

    private List<String> rows(String uri) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Every kind exposes its rows through one "exportable" column;
                // getColumnIndexOrThrow fails the test if it is missing.
                rows.add(cursor.getString(cursor.getColumnIndexOrThrow("exportable")));
            }
        }
        return rows;
    }

    /**
     * All fields except the id are fixed, a 20-minute sitting with 1200 s configured and actual
     * length, so sittings with equal ids give equal exportable strings.
     */
    private Sitting sitting(long id) {
        Sitting sitting = new Sitting();
        sitting.setId(id);
        sitting.setStartDate(new DateTime(2026, 5, 1, 7, 0));
        sitting.setEndDate(new DateTime(2026, 5, 1, 7, 20));
        sitting.setConfiguredLength(1200);
        sitting.setActualLength(1200);
        return sitting;
    }

    @Test
    public void theProviderServesProfilesSittingsAndPreferences() {
        Profile profile = DatabaseAdapter.getInstance(app).getProfilesDao().saveProfile(new Profile("Shared", new Interval(20, TimeUnit.MINUTES, 0)));
        // Inserted with id 0. The row served must match a sitting built with the id the insert
        // returned.
        long id = DatabaseAdapter.getInstance(app).getSittingsDao().insertEntry(sitting(0));
        PrefsUtils.getInstance(app).getSharedPreferences().edit().putString("shared", "yes").commit();

        assertEquals(List.of(profile.toExportableString()), rows(OWN + "profiles"));
        assertEquals(List.of(sitting(id).toExportableString()), rows(OWN + "sittings"));
        // A preference row is type, key and value joined by tabs. contains is used because the app
        // may hold other preferences.
        assertTrue(rows(OWN + "preferences").contains("String\tshared\tyes"));
    }

    @Test
    public void unknownUrisGiveNothingAndWritesAreRefused() {
        ContentResolver resolver = app.getContentResolver();
        // An unknown path yields a null cursor rather than an empty one.
        assertNull(resolver.query(Uri.parse(OWN + "secrets"), null, null, null, null));
        try {
            // Insert and delete must throw UnsupportedOperationException; fail() is reached only
            // if one returns normally.
            resolver.insert(Uri.parse(OWN + "profiles"), new ContentValues());
            fail();
        } catch (UnsupportedOperationException refused) {
        }
        try {
            resolver.delete(Uri.parse(OWN + "sittings"), null, null);
            fail();
        } catch (UnsupportedOperationException refused) {
        }
    }

    /** Installs the free edition: its provider serves the export files in a folder. */
    private void installFreeEdition(String profiles) throws Exception {
        File folder = Files.createTempDirectory("free").toFile();
        // The profiles file holds the caller's text, the sittings file the sitting with id 5, and
        // the preferences file one tab-separated String row setting the reminder text to
        // "Breathe".
        Files.writeString(new File(folder, "meditation-profiles.txt").toPath(), profiles);
        Files.writeString(new File(folder, "meditation-sittings.txt").toPath(), sitting(5).toExportableString());
        Files.writeString(new File(folder, "meditation-preferences.txt").toPath(), "String\t" + app.getString(R.string.KEY_REMINDER_TEXT) + "\tBreathe");
        // The provider reads the files from the given folder. Registering it under AUTHORITY lets
        // the app's resolver reach it by that authority.
        FreeEditionProvider provider = new FreeEditionProvider(folder);
        ProviderInfo info = new ProviderInfo();
        info.authority = FreeEditionProvider.AUTHORITY;
        provider.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(FreeEditionProvider.AUTHORITY, provider);
    }

    @Test
    public void theFirstRunImportsTheFreeEditionsData() throws Exception {
        Profile free = new Profile("Free", new Interval(15, TimeUnit.MINUTES, 0));
        free.setId(40);
        installFreeEdition(free.toExportableString());

        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // Dismisses the dialog shown at start-up. The import then runs off the main thread, so the
        // loop polls every 50 ms for at most 200 tries, about 10 s, idling the looper until the
        // completion dialog shows.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AlertDialog done = null;
        for (int i = 0; i < 200 && done == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing()
                    && String.valueOf(shadowOf(latest).getMessage()).startsWith("Your sittings, profiles and preferences have been imported")) {
                done = latest;
            }
        }
        assertTrue(done != null);
        // The import must not start another activity.
        assertNull(shadowOf(timer).getNextStartedActivity());

        Profile imported = null;
        for (Profile profile : DatabaseAdapter.getInstance(app).getProfilesDao().getAllProfiles()) {
            if (profile.getName().equals("Free")) {
                imported = profile;
            }
        }
        // The profile keeps its name but gets a new id, not the 40 it was exported with.
        assertTrue(imported.getId() != 40);
        assertEquals(1, DatabaseAdapter.getInstance(app).getSittingsDao().getAllEntriesAsSittings(app).length);
        assertEquals("Breathe", PrefsUtils.getInstance(app).getSharedPreferences().getString(app.getString(R.string.KEY_REMINDER_TEXT), null));
        // The action bar's navigation lists two items once the imported profile is present.
        assertEquals(2, timer.getSupportActionBar().getNavigationItemCount());
    }

    @Test
    public void theSettingsImportOneKindAndSkipAMalformedRow() throws Exception {
        Profile free = new Profile("Free", new Interval(15, TimeUnit.MINUTES, 0));
        installFreeEdition(free.toExportableString() + "\nnot,a,profile");
        // AsyncTask work runs inline, so the import has finished when the click is handled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MeditationHelperPreferenceActivity settings = Robolectric.buildActivity(MeditationHelperPreferenceActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        assertTrue(screen.findPreference(app.getString(R.string.KEY_IMPORT_DATA)).isEnabled());

        settings.onPreferenceTreeClick(screen, screen.findPreference(app.getString(R.string.KEY_IMPORT_DATA)));
        // Choosing item 2 of the import list imports profiles only. Afterwards only "Free" exists
        // and no sitting is stored, and the malformed second line adds no profile.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Free"), DatabaseAdapter.getInstance(app).getProfilesDao().getAllProfiles().stream().map(Profile::getName).toList());
        assertEquals(0, DatabaseAdapter.getInstance(app).getSittingsDao().getAllEntriesAsSittings(app).length);
    }
}
