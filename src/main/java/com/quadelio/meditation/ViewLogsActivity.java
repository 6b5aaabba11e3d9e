/*
 * Shows the meditation log as a scrollable list, with totals for all time, for today and for what
 * remains of the daily target. Sittings are loaded on a background task, gaps between days are
 * filled with placeholder rows, and each sitting becomes a map of display strings bound to a row,
 * coloured by whether its day met the daily target. sittingsModel keeps the Sitting array in the
 * same order as the rows, so row colouring and long-press deletion find a sitting by list
 * position. Adding, deleting one, deleting all and the exporter's callback all go through
 * updateCursorAndWidget, which broadcasts the change and reloads the list.
 */
package com.quadelio.meditation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelretor.meditation.R;
import com.quadelio.meditation.activity.AddEntryActivity;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.SittingsDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Sitting;
import com.quadelio.meditation.service.SittingsExporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class ViewLogsActivity extends SherlockListActivity {
	private static final int ADD_ENTRY_REQUEST_CODE = 0;
	private static final int DELETE_THIS_MENU_ITEM = 0;
	private static final String SITTING_DATE = "sittingDate";
	private static final String START_TIME = "startTime";
	private static final String END_TIME = "endTime";
	private static final String SITTING_COMPLETED = "sittingCompleted";

	private SittingsExporter sittingsExporter;
	private SittingsDao sittingsDao;
	/**
	 * Parallel to the adapter's rows, so index n is the sitting shown at position n; it stays null
	 * until the first load finishes.
	 */
	private Sitting[] sittingsModel;
	private PeriodFormatter totalFormatter;
	/**
	 * Shown in onPreExecute and dismissed at the end of onPostExecute of each load.
	 */
	private ProgressDialog progress;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Zero fields are skipped, and " and " joins the last two fields shown, so 3725 seconds
		// prints as "1 hr, 2 mins and 5 secs".
		totalFormatter = new PeriodFormatterBuilder()
				.printZeroNever()
				.appendDays()
				.appendSuffix(" day", " days")
				.appendSeparator(", ", " and ")
				.appendHours()
				.appendSuffix(" hr", " hrs")
				.appendSeparator(", ", " and ")
				.appendMinutes()
				.appendSuffix(" min", " mins")
				.appendSeparator(", ", " and ")
				.appendSeconds()
				.appendSuffix(" sec", " secs")
				.toFormatter();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Log.v("onCreate() called");
		// Obtained before the exporter and the first load, both of which use it.
		sittingsDao = DatabaseAdapter.getInstance(this).getSittingsDao();

		setContentView(R.layout.sittings);

		// The exporter is given this callback so it can broadcast the change and reload the list.
		sittingsExporter = new SittingsExporter(SittingsExporter.EXPORTED_SITTINGS_FILE, this, new Runnable() {
			@Override
			public void run() {
				updateCursorAndWidget();
			}
		});

		initActionMode();
		populateSittingsList();
	}

	/**
	 * Sets up the action mode that is started when a list entry is long-pressed.
	 */
	private void initActionMode() {
		ListView listView = getListView();
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Valid because sittingsModel and the adapter are replaced together in
				// onPostExecute.
				Sitting sitting = sittingsModel[position];
				if (sitting.isMissing()) {
					// Disable context menu if it's a missing entry
					return false;
				} else {
					// The position is captured so the delete action removes the sitting that was
					// pressed.
					startActionMode(new AnActionModeOfEpicProportions(position));
					return true;
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the false broadcast in onStop, so visibility is reported for each start and
		// stop.
		LocalBroadcastUtils.sendVisibilityBroadcast(true, getApplicationContext());
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastUtils.sendVisibilityBroadcast(false, getApplicationContext());
	}
	
	/**
	 * Each call starts a new load; nothing stops an earlier load that is still running.
	 */
	private void populateSittingsList() {
		new AsyncTask<Void, Integer, List<Map<String, String>>>() {
			// Loaded here and handed to sittingsModel with the new adapter, so the shown list keeps
			// its rows until then.
			private Sitting[] loadedSittings;

			@Override
			protected void onPreExecute() {
				progress = ProgressDialog.show(ViewLogsActivity.this, "Loading",
						"Please wait...", true);
			}

			@Override
			protected List<Map<String, String>> doInBackground(Void... params) {
				Stopwatch stopwatch = Stopwatch.newInstance("VIEWLOGS").start();
				// The offset is passed to insertMissingDays to place placeholder dates.
				int offsetInMinutes = StaticUtils.calculateStatsOffsetInMinutes(ViewLogsActivity.this);
				stopwatch.lap("Calculated offset in:");

				loadedSittings = sittingsDao.getAllEntriesAsSittings(ViewLogsActivity.this);
				stopwatch.lap("Got all entries in:");

				// Gaps are filled before the row maps are built, so the map list and
				// loadedSittings have the same length and order.
				loadedSittings = insertMissingDays(loadedSittings, offsetInMinutes);
				stopwatch.lap("Inserted missing days in:");

				List<Map<String, String>> sittingData = new ArrayList<Map<String, String>>(
						loadedSittings.length);
				for (Sitting sittingEntry : loadedSittings) {
					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put(SITTING_DATE,
							StaticUtils.formatVerboseReadableDate(sittingEntry.getStartDate()));
					dataMap.put(START_TIME,
							StaticUtils.formatVerboseReadableTime(sittingEntry.getStartDate()));
					dataMap.put(END_TIME,
							StaticUtils.formatVerboseReadableTime(sittingEntry.getEndDate()));
					// Placeholder rows have length 0, which formatSittingLength prints as "n/a".
					dataMap.put(SITTING_COMPLETED, formatSittingLength(sittingEntry.getActualLength()));
					sittingData.add(dataMap);
				}
				stopwatch.lap("Created sitting data in:");

				return sittingData;
			}

			@Override
			protected void onPostExecute(List<Map<String, String>> sittingData) {
				// Must be assigned before the adapter is set, because getView indexes
				// sittingsModel by row position.
				sittingsModel = loadedSittings;
				PrefsUtils prefsUtils = PrefsUtils.getInstance(ViewLogsActivity.this);
				final int dailyTargetInSeconds = prefsUtils.getDailyTargetInSeconds();

				final int green = getResources().getColor(R.color.countdown_text_colour);
				final int red = getResources().getColor(R.color.preparation_text_colour);

				SimpleAdapter mAdapter = new SimpleAdapter(ViewLogsActivity.this, sittingData,
						R.layout.sittings_entries, new String[] { SITTING_DATE, START_TIME,
								END_TIME, SITTING_COMPLETED }, new int[] { R.id.sittingDate,
								R.id.start_time_entry, R.id.end_time_entry, R.id.sittingCompleted }) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Colours each row's text views from its sitting. A chained day below the
						// target turns red, and placeholder rows also lose their start and end
						// times, keeping only the date and "n/a".
						final Sitting sitting = sittingsModel[position];
						TableLayout view = (TableLayout) super.getView(position, convertView,
								parent);
						for (int i = 0; i < view.getChildCount(); i++) {
							TableRow row = (TableRow) view.getChildAt(i);
							for (int j = 0; j < row.getChildCount(); j++) {
								if (row.getChildAt(j) instanceof TextView) {
									TextView textView = (TextView) row.getChildAt(j);
									if (sitting.getChainDayLength() < dailyTargetInSeconds) {
										textView.setTextColor(red);
										if (sitting.isMissing()) {
											switch (textView.getId()) {
											case R.id.start_time_entry:
											case R.id.end_time_entry:
												textView.setText("");
												break;
											default:
												break;
											}
										}
									} else {
										textView.setTextColor(Color.WHITE);
									}
									if (textView.getId() == R.id.sittingDate) {
										// Adds " (*)" when the sitting's start falls on a
										// different day of the year than the chain date it is
										// counted under.
										if (sitting.getStartDate().getDayOfYear() != sitting.getChainDate().getDayOfYear()) {
											textView.setText(textView.getText() + " (*)");
										}
									}
								}
							}
						}
						return view;
					}
				};
				setListAdapter(mAdapter);

				long todaysMeditationTime = sittingsDao.getTodaysMeditationTime(ViewLogsActivity.this);
				// The result turns negative once the target is passed: with a target of 1800 and
				// 2400 seconds today it is -600, which prints as "n/a" and picks green.
				long remainingToday = dailyTargetInSeconds - todaysMeditationTime;

				int textColor;
				// One colour is shared by the total, today and remaining views.
				if (remainingToday > 0) {
					textColor = red;
				} else {
					textColor = green;
				}

				TextView totalTimeView = (TextView) findViewById(R.id.totalTimeText);
				totalTimeView.setText("Total: "
						+ formatSittingLength(sittingsDao.getTotalMeditationTime()));
				totalTimeView.setTextColor(textColor);

				TextView todaysTimeView = (TextView) findViewById(R.id.totalTimeToday);
				todaysTimeView.setText("Today: "
						+ formatSittingLength(todaysMeditationTime));
				todaysTimeView.setTextColor(textColor);

				TextView remainingTimeView = (TextView) findViewById(R.id.remainingTimeToday);
				remainingTimeView.setText("Remaining: "
						+ formatSittingLength(remainingToday));
				remainingTimeView.setTextColor(textColor);
				
				// A failure to dismiss is logged, not thrown.
				try {
					if (progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					Log.e("Failed to dismiss", e);
				}
			}

		}.execute();
	}

	/**
	 * Insert missing days into the array.
	 * 
	 * @param sittings
	 *            the array of sittings, which are ordered by date (most recent
	 *            first)
	 * @return an array of {@link Sitting} objects with the missing days added
	 */
	private Sitting[] insertMissingDays(Sitting[] sittings, final int offsetInMinutes) {
		// Walks the sittings newest first and, between consecutive chain dates more than one day
		// apart, adds numDays - 1 placeholders before the older sitting. With a last date on the
		// 10th and this date on the 7th, numDays is 3, so placeholders for the 9th and the 8th are
		// added, then the sitting from the 7th. Sittings on the same day give 0 and add nothing. A
		// null chain date adds no placeholders and resets lastChainDate, so the next sitting gets
		// none either.
		List<Sitting> withMissing = new ArrayList<Sitting>(sittings.length);
		DateTime lastChainDate = null;
		for (Sitting sitting : sittings) {
			final DateTime thisDate = sitting.getChainDate();
			if (lastChainDate != null && thisDate != null) {
				int numDays = Days.daysBetween(thisDate, lastChainDate).getDays();
				if (numDays > 1) {
					for (int i = 0; i < numDays - 1; i++) {
						// Each placeholder is i + 1 days before lastChainDate, moved back by
						// offsetInMinutes, and uses that time for its chain, start and end dates.
						final DateTime missingDay = lastChainDate.minusDays(i + 1).minusMinutes(
								offsetInMinutes);
						Sitting missingSitting = new Sitting();
						missingSitting.setActualLength(0L);
						missingSitting.setChainDate(missingDay);
						missingSitting.setStartDate(missingDay);
						missingSitting.setEndDate(missingDay);
						// The missing flag blocks the long-press menu and blanks the time columns
						// in getView.
						missingSitting.setMissing(true);
						withMissing.add(missingSitting);
					}
				}
			}
			withMissing.add(sitting);
			lastChainDate = thisDate;
		}
		return withMissing.toArray(new Sitting[0]);
	}

	/**
	 * Zero or negative lengths give "n/a". Otherwise seconds become a millisecond period
	 * normalized so that hours roll into days: 90000 seconds is 25 hours, which prints as "1 day
	 * and 1 hr".
	 */
	private String formatSittingLength(long lengthInSeconds) {
		if (lengthInSeconds <= 0) {
			return "n/a";
		} else {
			Period period = new Period(lengthInSeconds * 1000).normalizedStandard(PeriodType
					.yearMonthDayTime());
			return totalFormatter.print(period);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.sittings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.addSittingMenuItem:
			Log.v("Ready to add an entry");
			Intent addIntent = new Intent(this, AddEntryActivity.class);
			// The new entry arrives in onActivityResult under this request code.
			startActivityForResult(addIntent, ADD_ENTRY_REQUEST_CODE);
			break;

		case R.id.exportSittingsMenuItem:
			exportSittings();
			break;

		case R.id.importSittingsMenuItem:
			importSittings();
			break;

		case R.id.deleteAllEntriesMenuItem:
			confirmAndDelete();
			break;

		default:
			// Items not handled here go to the superclass, and its return value is passed back.
			toReturn = super.onOptionsItemSelected(item);
		}

		return toReturn;
	}

	private void importSittings() {
		sittingsExporter.doImport();
	}

	private void exportSittings() {
		sittingsExporter.doExport(this);
	}

	private void confirmAndDelete() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Confirm Delete")
				.setMessage("Are you sure you want to delete all entries?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// All entries are removed, then the broadcast and reload show the empty
						// list.
						sittingsDao.removeAllEntries();
						updateCursorAndWidget();
					}
				}).setNegativeButton("No", null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ADD_ENTRY_REQUEST_CODE) {
			Log.v("The add entry activity has returned: ");
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();

				// The start time arrives as a Long of epoch milliseconds.
				DateTime sittingDate = new DateTime((Long) extras.getSerializable(AddEntryActivity.BUNDLE_CALENDAR_KEY));
				Interval sittingInterval = (Interval) extras.getSerializable(AddEntryActivity.BUNDLE_SITTING_INTERVAL_KEY);

				Sitting sitting = new Sitting();
				// A sitting added by hand takes the interval length as both its actual and its
				// configured length.
				sitting.setActualLength(sittingInterval.getLengthInSeconds());
				sitting.setConfiguredLength(sittingInterval.getLengthInSeconds());
				sitting.setStartDate(sittingDate);
				// The end is the start plus the interval length, cast to int seconds for
				// plusSeconds.
				DateTime endDate = sittingDate.plusSeconds((int) sittingInterval.getLengthInSeconds());
				sitting.setEndDate(endDate);

				sittingsDao.insertEntry(sitting);
				updateCursorAndWidget();
			} else {
				Log.v("No entry added");
			}
		}
	}

	/**
	 * Announce the change in sittings and rebuild the list.
	 */
	private boolean updateCursorAndWidget() {
		// Lets the widget know that the sittings have changed.
		sendBroadcast(new Intent(TimerActivity.SITTINGS_CHANGED));
		// Runs after the broadcast on every change, so the list and the totals are rebuilt from
		// the database.
		populateSittingsList();
		return true;
	}


	/**
	 * Action-mode callback for one long-pressed row; it holds that row's position and offers a
	 * single delete item.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
		private int position;

		private AnActionModeOfEpicProportions(int position) {
			this.position = position;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(0, DELETE_THIS_MENU_ITEM, 0, R.string.deleteThisEntry);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu built in onCreateActionMode is never changed, so false reports that nothing
			// was updated.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case DELETE_THIS_MENU_ITEM:
				// Uses the position from when the mode started to look up the current
				// sittingsModel, then deletes that sitting by id and reloads.
				Sitting sitting = sittingsModel[position];
				sittingsDao.removeEntry(sitting.getId());
				updateCursorAndWidget();
				break;
			default:
				break;
			}
			// The mode is finished after any item, including ones that are not handled.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	}

}
