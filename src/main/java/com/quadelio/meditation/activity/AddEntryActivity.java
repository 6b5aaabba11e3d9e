/*
 * Collects a date, time and length for one sitting and returns them to the calling activity.
 * onCreate seeds the values with the current time and a 30-minute length, then builds the date and
 * time dialogs. The values are shown as three key/value rows; tapping a row opens the matching
 * picker. Each picker listener updates the shared sittingDate or sittingLength and rebuilds the
 * rows through createDataModel. Accept returns the date as epoch milliseconds plus the Interval
 * with RESULT_OK, while cancel or home finishes with RESULT_CANCELED.
 */
package com.quadelio.meditation.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelretor.meditation.R;
import com.quadelio.meditation.Log;
import com.quadelio.meditation.StaticUtils;
import com.quadelio.meditation.controls.IntervalPickerDialog;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.TimeUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class AddEntryActivity extends SherlockListActivity {
	/**
	 * Extra key under which addEntry stores the sitting date as a long of epoch milliseconds.
	 */
	public static final String BUNDLE_CALENDAR_KEY = "date";
	/**
	 * Extra key under which addEntry stores the sitting length Interval.
	 */
	public static final String BUNDLE_SITTING_INTERVAL_KEY = "length";
	/**
	 * Row-map keys: SimpleAdapter binds KEY to profileItemKey and VALUE to profileItemValue.
	 */
	private static final String KEY = "key";
	private static final String VALUE = "value";

	private DateTime sittingDate;
	private Interval sittingLength;
	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;
	private IntervalPickerDialog sittingIntervalPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.add_entry);
		sittingLength = new Interval(30, TimeUnit.MINUTES, 0);
		sittingIntervalPicker = new IntervalPickerDialog("Sitting Length");
		// Every field above must be set before createDataModel runs at the end of onCreate, since
		// it reads sittingDate and sittingLength.
		sittingDate = StaticUtils.getDateTimeNowForCurrentTimezone();

		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months run 0–11 while Joda months run 1–12, so one is added; picking
				// March gives monthOfYear 2, which is stored as 3.
				sittingDate = sittingDate.withYear(year).withMonthOfYear(monthOfYear+1).withDayOfMonth(dayOfMonth);
				createDataModel();
			}
		};
		Log.verbose("Month of year: " + sittingDate.getMonthOfYear());
		// The reverse conversion: a Joda month of 3 opens the picker at index 2.
		datePickerDialog = new DatePickerDialog(this, dateSetListener, sittingDate.getYear(), sittingDate.getMonthOfYear()-1, sittingDate.getDayOfMonth());
		
		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Seconds are zeroed so the stored time matches what the minute-precision picker
				// shows.
				sittingDate = sittingDate.withHourOfDay(hourOfDay).withMinuteOfHour(minute).withSecondOfMinute(0);
				createDataModel();
			}
		};
		// The final true selects the 24-hour clock.
		timePickerDialog = new TimePickerDialog(this, timeSetListener, sittingDate.getHourOfDay(), sittingDate.getMinuteOfHour(), true);
		createDataModel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.add_entry_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.cancelMenuItem:
		  setResult(RESULT_CANCELED);
		  finish();
		  break;
		case R.id.acceptMenuItem:
			addEntry();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// For SimpleAdapter the row id equals its position, so ids 0, 1 and 2 are the Date, Time
		// and Sitting Length rows, in the order createDataModel adds them.
		if (id == 0) {
			datePickerDialog.show();
		} else if (id == 1) {
			timePickerDialog.show();
		} else if (id == 2) {
			chooseLength();
		}
	}
	
	private void chooseLength() {
		sittingIntervalPicker.pickTime(this, sittingLength, new IntervalPickerDialog.Listener() {
			@Override
			public void onTimeChosen(Interval time) {
				sittingLength = time;
				createDataModel();
			}
		});
	}

	/**
	 * Builds a fresh adapter on every call instead of updating the old one. Rows can be added
	 * after construction because the adapter reads the same list object.
	 */
	private void createDataModel() {
		String[] from = { KEY, VALUE };
		List<Map<String, String>> profileData = new ArrayList<Map<String, String>>();
		SimpleAdapter adapter = new SimpleAdapter(this, profileData, R.layout.profile_list_item, from, new int[] { R.id.profileItemKey,
				R.id.profileItemValue });
		profileData.add(createData("Date", StaticUtils.formatReadableDate(sittingDate)));
		profileData.add(createData("Time", StaticUtils.formatReadableTime(sittingDate)));
		profileData.add(createData("Sitting Length", sittingLength.toString()));
		setListAdapter(adapter);
	}

	/**
	 * Double-brace initialisation makes an anonymous HashMap subclass holding exactly the two
	 * entries one row needs.
	 */
	private Map<String, String> createData(String k, String v) {
		return new HashMap<String, String>(2) {
			{
				put(KEY, k);
				put(VALUE, v);
			}
		};
	}

	private void addEntry() {
		Intent resultIntent = new Intent();
		// The date goes out as milliseconds, so the caller receives an instant rather than a
		// DateTime with its zone.
		resultIntent.putExtra(BUNDLE_CALENDAR_KEY, sittingDate.getMillis());
		resultIntent.putExtra(BUNDLE_SITTING_INTERVAL_KEY, sittingLength);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}
