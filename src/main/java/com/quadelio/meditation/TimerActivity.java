/*
 * Runs the main meditation timer screen. It loads the active profile id from a private preferences
 * file, or creates and saves a default profile, and shows preparation and sitting countdowns for
 * it. Start, pause and resume go through MeditationController, and setStarted and setPausedState
 * swap listeners on one start button to switch between these roles. While the session runs and the
 * screen is visible, a CountDownTimer polls the controller's state snapshot every 100 ms to redraw
 * the times, and a local finished broadcast resets the display. onResume re-syncs buttons and
 * display from that snapshot, onPause saves the profile id and stops polling, and onStart may show
 * release notes or run first-run import or the setup wizard.
 */
package com.quadelio.meditation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelretor.meditation.R;
import com.quadelio.meditation.activity.NewEditProfileActivity;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;
import com.quadelio.meditation.releasenotes.ReleaseNoteController;
import com.quadelio.meditation.service.DataImporter;
import com.quadelio.meditation.wizard.NewProfileWizardActivity;
import com.quadelio.meditation.wizard.SetupWizardActivity;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimerActivity extends SherlockActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ProfileLoader.ProfileLoadedListener {

    /**
     * Key for the active profile id inside the PROFILE_PREFERENCES file; savePreferences writes it
     * and loadPreferences reads it with -1 when absent.
     */
    private static final String ACTIVE_PROFILE = "com.quadelio.com.quadelio.meditation.profile";
    private static final String PROFILE_PREFERENCES = "profilePreferences";
    public static final String SITTINGS_CHANGED = "com.pelretor.meditation.SITTINGS_CHANGED";
    public final static int REMINDER_NOTIFICATION = 853229;

    /**
     * Request codes route results in onActivityResult; the new-profile wizard is also started with
     * EDIT_PROFILE_REQUEST_CODE, so both edit paths share one branch.
     */
    private static final int EDIT_PROFILE_REQUEST_CODE = 0;
    private static final int PROFILE_WIZARD_REQUEST_CODE = 1;
    private static final int EDIT_PREFERENCES_REQUEST_CODE = 2;

    private TextView preparationTimeView;
    private TextView countdownView;

    private Profile currentProfile;
    /**
     * Set by setStarted and setPausedState; a paused session also sets it to true.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Each listener is created once and reattached to startButton as state changes, so one button
     * acts as Start, Pause or Resume.
     */
    private StartOnClickListener startOnClickListener;
    private PauseOnClickListener pauseOnClickListener;
    private RestartOnClickListener restartOnClickListener;
    /**
     * Shared controller whose currentState snapshot decides what the buttons and time views show.
     */
    private MeditationController meditationController;
    private TimerActivityCountDown timerActivityCountdown;

    private ProfilesDao profilesDao;
    private Button startButton;
    private Button stopButton;

    private ReleaseNoteController releaseNoteController;

    private PrefsUtils prefsUtils;

    private ProfileLoader profileLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        getSupportActionBar().setHomeButtonEnabled(true);
        // List navigation with the title hidden leaves the action bar to the profile list that
        // ProfileLoader sets up in initProfileLoader.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Hardware volume keys adjust STREAM_MUSIC while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        releaseNoteController = new ReleaseNoteController();
        prefsUtils = PrefsUtils.getInstance(this);

        meditationController = MeditationController.getInstance(this);
        
        DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance(this);
        profilesDao = databaseAdapter.getProfilesDao();
        profileLoader = new ProfileLoader(ProfileLoader.EXPORTED_PROFILES_FILE, profilesDao);

        startOnClickListener = new StartOnClickListener();
        pauseOnClickListener = new PauseOnClickListener();
        restartOnClickListener = new RestartOnClickListener();

        startButton = (Button) findViewById(R.id.startButton);
        startButton.setOnClickListener(startOnClickListener);

        stopButton = (Button) findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops the session, then rings the finishing bells for the sitting interval; with
                // getNumTimes of zero or less, no bell rings.
                meditationController.stop();

                // Relies on currentProfile being set, which loadPreferences guarantees during
                // onCreate.
                final Interval sittingInterval = currentProfile.getSittingTime();
                final int numBells = sittingInterval.getNumTimes();

                if (numBells > 0) {

                    final long startTimeInMs = System.currentTimeMillis();
                    final long gapBetweenBells = prefsUtils.getGapBetweenBells();
                    // Built from the current time, so bells from separate stops carry different
                    // interval ids while all bells of one stop share it.
                    final String intervalId = System.currentTimeMillis() + "finished";

                    // The first bell rings immediately with index 0; only the later ones go
                    // through the alarm scheduler.
                    meditationController.ringBell(startTimeInMs, AlarmType.FINISHED, intervalId, 0, gapBetweenBells);

                    // the remaining bells are scheduled as alarms, one gap apart
                    for (int i = 1; i < numBells; i++) {

                        // With 3 bells and a 5000 ms gap starting at T, alarms fire at T+5000 and
                        // T+10000; each alarm id ends with its own time so they stay distinct.
                        long bellTimeInMs = startTimeInMs + (i * gapBetweenBells);
                        AlarmGenerator.Alarm alarm = new AlarmGenerator.Alarm(bellTimeInMs, AlarmGenerator.ALARM_PREFIX + bellTimeInMs, AlarmGenerator.FLAG_RING_BELL, 0L, AlarmType.FINISHED, intervalId, i, gapBetweenBells);
                        AlarmController.getInstance(TimerActivity.this).scheduleAlarm(alarm);
                    }
                }
            }
        });

        preparationTimeView = (TextView)findViewById(R.id.preparationTimeView);
        countdownView = (TextView)findViewById(R.id.countdownView);

        // Tapping either time opens the profile editor; setStarted makes both views unclickable
        // while a session is started.
        View.OnClickListener editProfileListener = new View.OnClickListener() {
            public void onClick(View v) {
                editProfile();
            }
        };

        preparationTimeView.setOnClickListener(editProfileListener);
        countdownView.setOnClickListener(editProfileListener);

        // Order matters: profilesDao must exist before loadPreferences, and currentProfile must be
        // set before initProfileLoader hands it to the action bar.
        loadPreferences();
        initProfileLoader();

        // These are the default shared preferences, separate from the PROFILE_PREFERENCES file;
        // the listener is removed in onDestroy.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    private void initProfileLoader() {

        ActionBar actionBar = getSupportActionBar();
        // Called again after edits, wizards, the preferences screen and data import, so the action
        // bar list reflects the latest profiles and the current selection.
        profileLoader.initActionBar(this, this, actionBar, currentProfile);
    }

    private void editProfile() {

        Intent editIntent = new Intent(this, NewEditProfileActivity.class);
        // The profile travels as a Serializable extra, and the edited copy returns under the same
        // key.
        editIntent.putExtra(NewEditProfileActivity.BUNDLE_PROFILE_KEY, currentProfile);
        startActivityForResult(editIntent, EDIT_PROFILE_REQUEST_CODE);
    }

    void setCurrentProfile(Profile profile) {

        // resetCountdownDisplay only redraws when the controller reports finished, so switching
        // profiles mid-session leaves the running times alone.
        this.currentProfile = profile;
        resetCountdownDisplay();
    }

    Profile getCurrentProfile() {

        return currentProfile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Returning from preferences always reinitialises the profile list, whatever the result
        // code.
        switch(requestCode) {

        case EDIT_PROFILE_REQUEST_CODE:
        case PROFILE_WIZARD_REQUEST_CODE:

            Log.v("The edit profile activity has returned: ");
            if (resultCode == RESULT_OK) {

                Log.v("Profile was edited");
                // Data is only read on RESULT_OK. The edited profile comes back under the same key
                // it was sent with in editProfile.
                Bundle bundle = data.getExtras();
                Profile updatedProfile = (Profile) bundle.getSerializable(NewEditProfileActivity.BUNDLE_PROFILE_KEY);
                // Setting the profile before initProfileLoader lets the list show the edited
                // profile as selected.
                setCurrentProfile(updatedProfile);
                initProfileLoader();
            } else {

                Log.v("No changes to profile");
            }
            break;

        case EDIT_PREFERENCES_REQUEST_CODE:

            initProfileLoader();
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //need to call the SherlockActivity version of this
        getSupportMenuInflater().inflate(R.menu.timer_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unknown items return false, leaving them to the default menu handling.
        boolean handled = false;

        switch (item.getItemId()) {

        // The home button enabled in onCreate opens the version dialog.
        case android.R.id.home:
            showApplicationInfo();
            handled = true;
            break;

        case R.id.editProfileMenuItem:
            editProfile();
            handled = true;
            break;

        case R.id.viewSittingLogMenuItem:

            Log.v("Displaying sitting logs");

            startActivity(new Intent(this, ViewLogsActivity.class));
            handled = true;
            break;

        case R.id.viewSettingsMenuItem:

            Log.v("Opening preferences...");

            Intent preferencesIntent = new Intent(this, MeditationHelperPreferenceActivity.class);
            startActivityForResult(preferencesIntent, EDIT_PREFERENCES_REQUEST_CODE);
            handled = true;
            break;

        case R.id.setupWizardMenuItem:

            runSetupWizard();
            handled = true;
            break;

        case R.id.newProfileWizardMenuItem:

            runNewProfileWizard();
            handled = true;
            break;
        }

        return handled;
    }

    private void showApplicationInfo() {

        PackageManager pm = getPackageManager();

        try {

            // If the package name is not found, the stack trace is printed and no dialog appears.
            PackageInfo pi = pm.getPackageInfo(MeditationHelperApp.PACKAGE_NAME, 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(com.WazaBe.HoloEverywhere.R.string.app_name));
            builder.setMessage("Version " + pi.versionName + "\n(c) Jane Doe");
            builder.setPositiveButton("Ok", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
    }

    private void runNewProfileWizard() {

        Intent editIntent = new Intent(this, NewProfileWizardActivity.class);
        // Uses the edit request code so the wizard's result is read from BUNDLE_PROFILE_KEY like
        // an edit.
        startActivityForResult(editIntent, EDIT_PROFILE_REQUEST_CODE);
    }

    private void runSetupWizard() {

        startActivity(new Intent(this, SetupWizardActivity.class));
    }

    /**
     * Leaves the stop button enabled so a paused session can still be stopped; UI changes are
     * posted through runOnUiThread.
     */
    private void setPausedState() {

        running.set(true);
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {

                startButton.setText("Resume");
                startButton.setOnClickListener(restartOnClickListener);
                stopButton.setEnabled(true);
            }
        });
    }

    /**
     * The button switches to Resume before the controller pauses, and polling is cancelled last,
     * so the display freezes at the paused time.
     */
    private void pauseTimer() {

        setPausedState();
        meditationController.pause();
        stopTimerActivityCountDown();
    }

    private void restartTimer() {

        // Resume hands the current profile back to the controller and starts a fresh polling
        // timer.
        setStarted(true);
        meditationController.resume(getCurrentProfile());
        startTimerActivityCountDown();
    }

    /**
     * Starts MeditationTimerService and the controller with the same profile; IOException and
     * IllegalStateException propagate to StartOnClickListener, which logs them.
     */
    private void startTimer() throws IllegalStateException, IOException {

        setStarted(true);

        Intent serviceIntent = new Intent(this, MeditationTimerService.class);
        serviceIntent.putExtra(MeditationController.EXTRA_MEDITATION_PROFILE, this.getCurrentProfile());
        startService(serviceIntent);

        meditationController.start(this.getCurrentProfile());
        startTimerActivityCountDown();
    }

    private void startTimerActivityCountDown() {

        // Replaces the reference; an earlier timer keeps ticking unless stopTimerActivityCountDown
        // cancelled it first.
        timerActivityCountdown = new TimerActivityCountDown();
        timerActivityCountdown.start();
    }

    private void stopTimerActivityCountDown() {

        // The field is null until the first session starts polling.
        if (timerActivityCountdown != null) {

            timerActivityCountdown.cancel();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        Log.v("onPause() called");
        // Saves the active profile id and stops polling; the finished receiver is paired with
        // registerFinishedListener in onResume, and onResume rebuilds state from the controller
        // instead of relying on missed broadcasts.
        savePreferences();
        stopTimerActivityCountDown();
        unregisterFinishedListener();
    }

    @Override
    protected void onResume() {

        super.onResume();

        registerFinishedListener();

        // The session may have progressed, paused or finished while hidden, so the buttons and
        // display are rebuilt from a fresh snapshot.
        MeditationState.Snapshot currentState = meditationController.currentState();

        Log.v("onResume called, currentState: " + currentState);

        // Paused also counts as started here; in the paused branch setPausedState then relabels
        // the button to Resume, and both UI updates run in posting order.
        this.setStarted(currentState.isRunning() || currentState.isPaused());

        if (currentState.isRunning()) {

            startTimerActivityCountDown();
        } else if (currentState.isPaused()) {

            Log.v("Meditation is paused - not starting TimerActivityCountDown");

            // A paused session gets one redraw of its frozen time instead of polling.
            updateDisplayedTime(currentState);
            setPausedState();
        } else {

            resetCountdownDisplay();
        }
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        Log.v("onRestart() called");
    }

    @Override
    protected void onStart() {

        super.onStart();

        Log.v("onStart() called");

        // The visibility broadcast is sent true here and false in onStop.
        doOnStart();
        LocalBroadcastUtils.sendVisibilityBroadcast(true, this);
    }

    private void doOnStart() {

        // If release notes are shown, this pass does nothing and the dismiss listener calls
        // doOnStart again; that second pass continues only if isFirstTimeRunningThisVersion then
        // reports false.
        if (!showReleaseNotes() && prefsUtils.isFirstTimeRunningApp()) {

            final DataImporter dataImporter = DataImporter.getInstance(this);

            if (dataImporter.isDataAvailable()) {

                // An indeterminate progress dialog stays up while the import runs on a worker
                // thread, off the UI thread.
                final ProgressDialog dialog = ProgressDialog.show(TimerActivity.this, "", "Importing data. Please wait...", true);

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Gives the worker thread a Looper, which Android requires for any Handler
                        // created on that thread during the import.
                        Looper.prepare();

                        dataImporter.importAllSync(TimerActivity.this);

                        dialog.dismiss();

                        // The profile list and the confirmation dialog must be built on the UI
                        // thread, so they are posted back after the import.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                initProfileLoader();

                                AlertDialog.Builder builder = new AlertDialog.Builder(TimerActivity.this);

                                builder.setMessage("Your sittings, profiles and preferences have been imported from Meditation Helper. Thanks for buying Meditation Helper Pro!")
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });

                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });

                    }
                }).start();

            } else {

                this.runSetupWizard();
            }

            // Cleared as soon as the import or wizard starts rather than when it completes, so the
            // first-run flow is not repeated on later starts.
            prefsUtils.setFirstTimeRunning(false, this);
        }
    }

    /**
     * Returns true only when release notes were opened, which makes doOnStart defer its first-run
     * work.
     */
    private boolean showReleaseNotes() {

        boolean releaseNotesShown = false;

        if (prefsUtils.isFirstTimeRunningThisVersion()) {

            releaseNotesShown = true;

            releaseNoteController.viewReleaseNotes(this, this, new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {

                    doOnStart();
                }
            });
        }

        return releaseNotesShown;
    }

    @Override
    protected void onStop() {

        super.onStop();

        Log.verbose("onStop() called");

        LocalBroadcastUtils.sendVisibilityBroadcast(false, this);
    }

    @Override
    protected void onDestroy() {

        Log.v("onDestroy called");
        super.onDestroy();
        // Removes the listener registered in onCreate.
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        profilesDao = null;
    }

    /**
     * Runs when the finished broadcast arrives: polling stops, the buttons return to Start, and
     * the full profile times are shown again.
     */
    private void onFinished() {

        Log.v("onFinished - stopping the countdown and resetting display");

        stopTimerActivityCountDown();
        setStarted(false);
        resetCountdownDisplay();
    }

    private void registerFinishedListener() {

        LocalBroadcastUtils.registerLocalBroadcastReceiver(finishedListener, MeditationController.MEDITATION_FINISHED_FILTER, this);
    }

    private void unregisterFinishedListener() {

        LocalBroadcastUtils.unregisterLocalBroadcastReceiver(finishedListener, this);
    }

    private final class RestartOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            restartTimer();
        }
    }

    private final class PauseOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            pauseTimer();
        }
    }

    private final class StartOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            try {

                startTimer();
            } catch (IllegalStateException e) {

                Log.e("Failed to start timer", e);
            } catch (IOException e) {

                Log.e("Failed to start timer", e);
            }
        }
    }

    /**
     * A Long.MAX_VALUE duration means the timer never reaches onFinish in practice; it only stops
     * through cancel, and each 100 ms tick redraws from the controller's snapshot.
     */
    private final class TimerActivityCountDown extends CountDownTimer {

        public TimerActivityCountDown() {

            super(Long.MAX_VALUE, 100); //tick every tenth of a second
        }

        @Override
        public void onFinish() { }

        @Override
        public void onTick(long millisUntilFinished) {
            
            MeditationState.Snapshot currentState = meditationController.currentState();
            TimerActivity.this.updateDisplayedTime(currentState);
        }
    }

    private BroadcastReceiver finishedListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            onFinished();
        }
    };
    private SharedPreferences preferences;

    /**
     * commit writes synchronously; this runs in onPause and right after loading, so a newly
     * created default profile's id is stored at once.
     */
    private void savePreferences() {

        Log.v("Saving preferences, active profile id = " + currentProfile.getId());
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PROFILE_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(ACTIVE_PROFILE, currentProfile.getId());
        editor.commit();
    }

    private void loadPreferences() {

        Log.v("Loading preferences...");
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PROFILE_PREFERENCES, MODE_PRIVATE);

        // With no stored id, -1 is passed to loadProfile; a null result falls back to a freshly
        // saved default profile.
        long profileId = settings.getLong(ACTIVE_PROFILE, -1);
        Profile loadedProfile = profilesDao.loadProfile(profileId);

        if (loadedProfile == null) {

            loadedProfile = createDefaultProfile();
        }

        setCurrentProfile(loadedProfile);
        savePreferences();
    }

    private Profile createDefaultProfile() {

        Log.v("Creating default profile...");
        // The default has intervals of 30 and 1 minute plus one 15-minute interval, all using the
        // same bell; the profile returned by saveProfile is the one kept.
        Profile profile = new Profile("30 Minutes", new Interval(30L, TimeUnit.MINUTES, R.raw.longer_bell_ogg), new Interval(1L, TimeUnit.MINUTES, R.raw.longer_bell_ogg), new Interval[]{new Interval(15L, TimeUnit.MINUTES, R.raw.longer_bell_ogg)});
        return profilesDao.saveProfile(profile);
    }

    /**
     * A finished state shows the full profile times instead of elapsed-based values.
     */
    private void updateDisplayedTime(MeditationState.Snapshot currentState) {

        if (currentState.isFinished()) {

            resetCountdownDisplay();
            return;
        }

        long preparationTimeInSeconds = currentProfile.getPreparationTimeInSeconds();
        long elapsedTimeInSeconds = currentState.getElapsedTime(java.util.concurrent.TimeUnit.SECONDS);

        // Preparation counts down to zero and stays there: with 60 s of preparation, 45 s elapsed
        // shows 0:15, and 90 s elapsed shows 0:00.
        long preparationTimeCountdown = (elapsedTimeInSeconds >= preparationTimeInSeconds) ? 0 : preparationTimeInSeconds - elapsedTimeInSeconds;
        setPreparationTime(preparationTimeCountdown);

        Interval sittingInterval = currentProfile.getSittingTime();

        long sittingTimeCountdown;
        // An open-ended sitting shows -1 (rendered as --:--) during preparation, then counts up;
        // with 60 s of preparation and 90 s elapsed it shows 0:30.
        if (sittingInterval.getType() == Interval.Type.OPEN_ENDED) {

        	if (preparationTimeCountdown > 0) {

        	    sittingTimeCountdown = -1;
        	} else {

        		sittingTimeCountdown = elapsedTimeInSeconds - preparationTimeInSeconds;
        	}
        } else {
        	
        	// A fixed sitting shows its full length during preparation, then counts down; with a
        	// 1800 s length, 60 s of preparation and 90 s elapsed it shows 1800-30=1770, which is
        	// 29:30.
        	sittingTimeCountdown = (preparationTimeCountdown > 0) ? currentProfile.getSittingTime().getLengthInSeconds() : currentProfile.getSittingTime().getLengthInSeconds() - (elapsedTimeInSeconds - preparationTimeInSeconds);
        }

        // Any value of -1 or below shows --:--, which includes a fixed sitting whose elapsed time
        // has passed preparation plus length.
        if (sittingTimeCountdown > -1) {

            setCountdownTime(sittingTimeCountdown);
        } else {
        	
        	setCountdownViewText("--:--");
        }
    }

    /**
     * Minutes are not wrapped into hours: 125 gives "2:05" and 3600 gives "60:00"; seconds are
     * zero-padded to two digits.
     */
    private String formatTime(long timeInSeconds) {

        long minutes = timeInSeconds / 60;
        long seconds = timeInSeconds - (minutes * 60);
        String timeString = minutes + ":" + ((seconds < 10) ? ( "0" + seconds) : seconds);
        return timeString;
    }

    /**
     * Only redraws when the controller reports finished, showing the profile's full preparation
     * and sitting times.
     */
    private void resetCountdownDisplay() {

        MeditationState.Snapshot currentState = meditationController.currentState();
        if (currentState.isFinished()) {

            setPreparationTime(currentProfile.getPreparationTimeInSeconds());

            if (currentProfile.getSittingTime().getType() == Interval.Type.OPEN_ENDED) {
                
                setCountdownViewText("--:--");
            } else {
                
                setCountdownTime(currentProfile.getSittingTimeInSeconds());
            }
        }
    }

    public void setCountdownTime(final long sittingTimeInSeconds) {

        String timeString = formatTime(sittingTimeInSeconds);
        setCountdownViewText(timeString);
    }

    private void setCountdownViewText(final String timeString) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                countdownView.setText(timeString);
            }
        });
    }

    public void setPreparationTime(final long preparationTimeInSeconds) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                preparationTimeView.setText(formatTime(preparationTimeInSeconds));
            }
        });
    }

    /**
     * Started means the button reads Pause with the pause listener and Stop is enabled; not
     * started means Start with its listener, Stop disabled, and the time views clickable again for
     * editing.
     */
    private void setStarted(final boolean started) {

        running.set(started);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                startButton.setText((started) ? "Pause" : "Start");
                startButton.setOnClickListener((started) ? pauseOnClickListener : startOnClickListener);
                stopButton.setEnabled(started);

                countdownView.setClickable(!started);
                preparationTimeView.setClickable(!started);
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        
        // These literals must match the preference keys used in the settings screen; either change
        // triggers a SITTINGS_CHANGED broadcast.
        if (key.equals("targetDailyTimeKey") || key.equals("dayStartTimeKey")) {

            Log.v("Target daily time has changed - fire update");
            sendBroadcast(new Intent(SITTINGS_CHANGED));
        }

        if (key.equals("dayStartTimeKey")) {

            // A new day start time also reschedules the overnight refresh alarm for the widget.
            StaticUtils.createOvernightRefreshAlarm(this, SittingsWidget.MIDNIGHT_REFRESH_INTENT);
        }
    }

    /**
     * ProfileLoader calls this when the user picks a profile from the action bar list.
     */
    @Override
    public void onProfileLoaded(Profile profile) {

        this.setCurrentProfile(profile);
    }
}
