/*
 * Shows a profile's bells as a list and lets the user edit, add and delete them, then returns the
 * changed profile. Row 0 holds the preparation time's bells "to begin", rows in between hold the
 * interval bells in order, and the last row holds the sitting time's bells "to finish". Tapping a
 * row opens an edit dialog, a menu item opens an add dialog, and a long press starts an action
 * mode that offers deletion. Every change mutates the profile deserialized from the intent and
 * then rebuilds the list. Back or home returns that profile with RESULT_OK.
 */
package com.quadelio.meditation.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelretor.meditation.R;
import com.quadelio.meditation.LocalBroadcastUtils;
import com.quadelio.meditation.controls.IntervalPickerControl;
import com.quadelio.meditation.controls.TimePickerControl;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewIntervalsActivity extends SherlockListActivity {
  /**
   * Id of the single item added to the delete action mode.
   */
  private static final int DELETE_INTERVAL_MENU_ITEM = Menu.FIRST;
  /**
   * The only map key; it is bound to R.id.timeView in each row.
   */
  private static final String TIME = "time";

  /**
   * Changes stay in this copy and reach the caller only through returnResult.
   */
  private Profile profile;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setContentView(R.layout.interval_list);
    profile = (Profile) getIntent().getExtras().getSerializable(NewEditProfileActivity.BUNDLE_PROFILE_KEY);
    createDataFromProfile(profile);
    initActionMode();
  }

  private void initActionMode() {
    ListView lv = getListView();
    lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Each long press starts a new action mode holding that row's position. Returning true
        // consumes the press so it is not also handled as a click.
        startActionMode(new AnActionModeOfEpicProportions(position));
        return true;
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    LocalBroadcastUtils.sendVisibilityBroadcast(true, this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    LocalBroadcastUtils.sendVisibilityBroadcast(false, this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.view_intervals_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
    case android.R.id.home:
      returnResult();
      break;
    case R.id.addIntervalItem:
      launchAddIntervalDialog();
      break;
    default:
      handled = super.onOptionsItemSelected(item);
      break;
    }
    return handled;
  }

  /**
   * The edit flag only picks the title, and editTimeAllowed is passed on to IntervalPickerControl.
   * On Ok the callback mutates the profile first, and the list is rebuilt afterwards so it shows
   * the change.
   */
  private void launchIntervalDialog(boolean edit, boolean editTimeAllowed, Interval interval, final IntervalCallback callback) {
    final TimePickerControl control = new IntervalPickerControl(this, editTimeAllowed);
    control.setInterval(interval);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    if (edit) {
      builder.setTitle("Edit Bell");
    } else {
      builder.setTitle("Add Bell");
    }
    builder.setView(control);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        callback.intervalUpdated(control.getInterval());
        createDataFromProfile(profile);
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    builder.show();
  }

  private void launchEditIntervalDialog(int chosenIndex) {
    Interval intervalToEdit;
    final int index;
    boolean editTimeAllowed;
    // Maps the row to a target, using -1 for preparation, -2 for sitting, and otherwise the bell
    // index row−1. With two bells there are four rows, so row 3 is sitting and row 2 is bell 1.
    // Row 0 is tested first, so with no bells row 1 counts as sitting.
    if (chosenIndex == 0) {
      editTimeAllowed = false;
      intervalToEdit = profile.getPreparationTime();
      index = -1;
    } else if (chosenIndex == getListAdapter().getCount() - 1) {
      editTimeAllowed = false;
      intervalToEdit = profile.getSittingTime();
      index = -2;
    } else {
      editTimeAllowed = true;
      index = chosenIndex - 1;
      intervalToEdit = profile.getIntervalAt(index);
    }
    launchIntervalDialog(true, editTimeAllowed, intervalToEdit, new IntervalCallback() {
      @Override
      public void intervalUpdated(Interval interval) {
        if (index == -1) {
          // For preparation and sitting only the bell count is copied back; their time stays as it
          // was, matching editTimeAllowed being false.
          profile.getPreparationTime().setNumTimes(interval.getNumTimes());
        } else if (index == -2) {
          profile.getSittingTime().setNumTimes(interval.getNumTimes());
        } else {
          profile.updateIntervalAt(index, interval);
        }
      }
    });
  }

  private void launchAddIntervalDialog() {
    // A new bell starts at 0 seconds with the longer_bell_ogg raw resource, and its time can be
    // edited.
    launchIntervalDialog(false, true, new Interval(0, TimeUnit.SECONDS, R.raw.longer_bell_ogg), new IntervalCallback() {
      @Override
      public void intervalUpdated(Interval interval) {
        profile.addIntervalBell(interval);
      }
    });

  }

  private void createDataFromProfile(Profile profile) {
    String[] from = { TIME };
    int[] to = { R.id.timeView };
    List<Map<String, String>> intervalData = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = new SimpleAdapter(this, intervalData, R.layout.interval_list_item, from, to);
    // The first row always describes preparation, which is why row 0 maps to it in the edit and
    // delete code.
    intervalData.add(buildDataMap(buildPrefix(profile.getPreparationTime()) + "to begin"));
    Interval[] intervalBells = profile.getIntervalBellTimes();
    for (int i = 0; i < intervalBells.length; i++) {
      intervalData.add(createData(intervalBells[i]));
    }
    // The last row always describes sitting time, which is why getCount() − 1 maps to it
    // elsewhere.
    intervalData.add(buildDataMap(buildPrefix(profile.getSittingTime()) + "to finish"));
    setListAdapter(adapter);
  }

  private Map<String, String> createData(Interval interval) {
    StringBuilder userString = new StringBuilder(buildPrefix(interval));
    userString.append(interval.toLongString());
    return buildDataMap(userString.toString());
  }

  private Map<String, String> buildDataMap(String v) {
    Map<String, String> dataMap = new HashMap<String, String>();
    dataMap.put(TIME, v);
    return dataMap;
  }

  private String buildPrefix(Interval interval) {
    // Pluralises on the count: 1 gives "Ring 1 bell ", while 3 gives "Ring 3 bells " and 0 gives
    // "Ring 0 bells ".
    StringBuilder userString = new StringBuilder("Ring ").append(interval.getNumTimes()).append(" ");
    userString.append(interval.getNumTimes() == 1 ? "bell" : "bells").append(" ");
    return userString.toString();
  }

  @Override
  public void onBackPressed() {
    // super is not called here; returnResult sets the result and then finishes the activity
    // itself.
    returnResult();
  }

  private void returnResult() {
    Intent resultIntent = new Intent();
    resultIntent.putExtra(NewEditProfileActivity.BUNDLE_PROFILE_KEY, profile);
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    launchEditIntervalDialog(position);
  }

  /**
   * Action mode offering deletion of the long-pressed row.
   */
  private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
    /**
     * The position is fixed when the long press happens and is used by the delete action.
     */
    private int position;

    private AnActionModeOfEpicProportions(int position) {
      this.position = position;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      menu.add(Menu.NONE, DELETE_INTERVAL_MENU_ITEM, Menu.NONE, R.string.deleteIntervalBell);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false tells the action mode that the menu was not changed.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
      case DELETE_INTERVAL_MENU_ITEM:
        deleteIntervalAt(position);
        break;
      }
      // The mode closes after any item is clicked.
      mode.finish();
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
  }

  private void deleteIntervalAt(int position) {
    // The first and last rows cannot be removed, so their bell count is set to 0 instead. A middle
    // row removes interval bell position − 1.
    if (position == 0) {
      profile.getPreparationTime().setNumTimes(0);
    } else if (position == getListAdapter().getCount() - 1) {
      profile.getSittingTime().setNumTimes(0);
    } else {
      profile.deleteIntervalAt(position - 1);
    }
    createDataFromProfile(profile);
  }

  /**
   * Lets each dialog caller decide where the chosen Interval is written.
   */
  interface IntervalCallback {
    void intervalUpdated(Interval interval);
  }
}
