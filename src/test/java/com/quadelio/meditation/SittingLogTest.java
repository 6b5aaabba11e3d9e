/*
 * Tests the sitting log screen: its list, its totals, filling in empty days, the day-start offset,
 * import and export, and deletes. Before each test, AsyncTasks run inline and storage is reported
 * mounted; sittings are written straight through the DAO, and the log activity is built
 * afterwards, so it loads them when it opens. Helpers build a row view fresh from the adapter and
 * read text fields from the screen. Loads are posted to the main looper, so a test must idle
 * before it checks the list.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretor.meditation.R;
import com.quadelio.meditation.activity.AddEntryActivity;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.SittingsDao;
import com.quadelio.meditation.model.Sitting;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SittingLogTest extends AppTest {

    private SittingsDao sittings;
    private ViewLogsActivity log;

    @Before
    public void runTasksInStep() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sittings = DatabaseAdapter.getInstance(app).getSittingsDao();
    }

    private void open() {
        log = Robolectric.buildActivity(ViewLogsActivity.class).setup().get();
        // Idling lets the posted load and list update finish before the first assert.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Configured and actual lengths are both the given minutes in seconds; for example, 20 minutes
     * is 1200.
     */
    private void add(DateTime start, int minutes) {
        Sitting sitting = new Sitting();
        sitting.setStartDate(start);
        sitting.setEndDate(start.plusMinutes(minutes));
        sitting.setConfiguredLength(minutes * 60);
        sitting.setActualLength(minutes * 60);
        sittings.insertEntry(sitting);
    }

    private TextView cell(int position, int id) {
        ListView list = log.getListView();
        // A fresh view from the adapter, built from its current data whether or not the list has
        // been laid out.
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) log.findViewById(id)).getText().toString();
    }

    private int rows() {
        return log.getListView().getAdapter().getCount();
    }

    @Test
    public void anEntryAddedByHandIsListedWithTheTotals() {
        open();
        // With no sittings, the totals show n/a.
        assertEquals("Total: n/a", text(R.id.totalTimeText));
        menu(log, R.id.addSittingMenuItem);
        Intent request = shadowOf(log).getNextStartedActivityForResult().intent;
        AddEntryActivity add = Robolectric.buildActivity(AddEntryActivity.class, request).setup().get();
        // Accepting the entry form without changes adds a 30-minute sitting, as the asserts below
        // show.
        menu(add, R.id.acceptMenuItem);
        shadowOf(log).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();

        assertEquals(1, rows());
        assertEquals("30 mins", cell(0, R.id.sittingCompleted).getText().toString());
        assertEquals("Total: 30 mins", text(R.id.totalTimeText));
        assertEquals("Today: 30 mins", text(R.id.totalTimeToday));
        assertEquals("Remaining: n/a", text(R.id.remainingTimeToday));
        // Adding the entry sends the sittings-changed broadcast first.
        assertEquals(TimerActivity.SITTINGS_CHANGED, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void daysWithoutSittingsAreFilledAndColouredByTheTarget() {
        DateTime today = new DateTime().withTime(10, 0, 0, 0);
        add(today, 40);
        add(today.minusDays(3), 10);
        open();

        // Sittings today and three days back give four rows; the two days between are filled with
        // empty rows.
        assertEquals(4, rows());
        int white = 0xFFFFFFFF, red = app.getResources().getColor(R.color.preparation_text_colour);
        // The 40-minute day's date is white, while the empty day and the 10-minute day are drawn
        // in the preparation colour.
        assertEquals(white, cell(0, R.id.sittingDate).getCurrentTextColor());
        assertEquals(StaticUtils.formatVerboseReadableDate(today.minusDays(1)), cell(1, R.id.sittingDate).getText().toString());
        // A filled day has a date but no start time.
        assertEquals("", cell(1, R.id.start_time_entry).getText().toString());
        assertEquals(red, cell(2, R.id.sittingCompleted).getCurrentTextColor());
        assertEquals(red, cell(3, R.id.start_time_entry).getCurrentTextColor());
        assertEquals("10:00:00", cell(3, R.id.start_time_entry).getText().toString());
    }

    @Test
    public void aSittingBeforeTheDayStartCountsForTheDayBefore() {
        // With the day starting at 04:30, a 02:00 sitting belongs to the previous day.
        StaticUtils.updateSharedPreference(app, R.string.KEY_DAY_START_TIME, "04:30", String.class);
        DateTime early = new DateTime().minusDays(1).withTime(2, 0, 0, 0);
        add(early, 20);
        add(early.minusDays(1).withHourOfDay(20), 20);
        open();

        // the 02:00 sitting and the one the evening before share a day: no day between them
        assertEquals(2, rows());
        assertTrue(cell(0, R.id.sittingDate).getText().toString().endsWith(" (*)"));
        assertEquals(StaticUtils.formatVerboseReadableDate(early.minusDays(1)), cell(1, R.id.sittingDate).getText().toString());
    }

    @Test
    public void exportedSittingsImportBack() throws Exception {
        add(new DateTime().minusDays(1), 25);
        add(new DateTime(), 15);
        open();
        menu(log, R.id.exportSittingsMenuItem);
        File file = new File(Environment.getExternalStorageDirectory(), "meditation-sittings.txt");
        // The export writes one line per sitting.
        assertEquals(2, Files.readAllLines(file.toPath()).size());

        sittings.removeAllEntries();
        menu(log, R.id.importSittingsMenuItem);
        assertEquals(2, rows());
        // 25 + 15 = 40 minutes after the import.
        assertEquals("Total: 40 mins", text(R.id.totalTimeText));

        // a full storage fails when the written lines are flushed
        file.delete();
        // A link to /dev/full makes the write fail with no space left when the data is flushed,
        // which shows the failure toast.
        Files.createSymbolicLink(file.toPath(), new File("/dev/full").toPath());
        menu(log, R.id.exportSittingsMenuItem);
        assertEquals("Failed to export sittings", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMalformedLineIsSkippedOnImport() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "meditation-sittings.txt");
        try (FileWriter out = new FileWriter(file)) {
            // One well-formed line and one line that cannot be parsed; only the first is imported.
            out.write("1," + new DateTime().getMillis() + ",-1,600,600\nnot a sitting\n");
        }
        open();
        menu(log, R.id.importSittingsMenuItem);
        assertEquals(1, rows());
        assertEquals("Imported 1 sittings", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneOrAllSittingsCanBeDeleted() throws Exception {
        DateTime today = new DateTime().withTime(9, 0, 0, 0);
        add(today, 20);
        add(today.plusHours(1), 20);
        add(today.plusHours(2), 20);
        open();

        // Rows are newest first (11:00, 10:00, 09:00), so this deletes the 10:00 sitting.
        longPressAndDelete(log, 1);
        // until the reloaded list is set, the shown one still draws each of its rows
        assertEquals("09:00:00", cell(2, R.id.start_time_entry).getText().toString());
        idle();
        assertEquals(2, rows());
        assertEquals(List.of("11:00:00", "09:00:00"),
                List.of(cell(0, R.id.start_time_entry).getText().toString(), cell(1, R.id.start_time_entry).getText().toString()));

        menu(log, R.id.deleteAllEntriesMenuItem);
        // Deleting all entries asks for confirmation before it clears the list and the table.
        pressOk();
        assertEquals(0, rows());
        assertEquals(0, sittings.getAllEntriesAsSittings(app).length);
    }
}
