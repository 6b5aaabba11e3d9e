/*
 * Holds the current meditation session state and announces each change as a synchronous local
 * broadcast. start replaces the state with a freshly started one. stop, pause, resume and the
 * finished methods act on whatever state is current, then broadcast an intent whose
 * EXTRA_CURRENT_STATE carries a Snapshot. ringBell sends the same kind of intent with the bell's
 * type, interval id, position and delay, which BellRinger receives through RING_BELL_FILTER, and
 * receivers read the snapshot back with stateFromIntent.
 */
package com.quadelio.meditation;

import static com.quadelio.meditation.LocalBroadcastUtils.sendLocalBroadcastSync;
import static com.quadelio.meditation.MeditationState.inactiveMeditationState;
import static com.quadelio.meditation.MeditationState.startMeditation;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quadelio.meditation.MeditationState.Snapshot;
import com.quadelio.meditation.model.Profile;

import java.util.concurrent.atomic.AtomicReference;

public class MeditationController {

  /**
   * Each action string pairs with a filter below; receivers register with a filter to hear the
   * matching action.
   */
  public static final String MEDITATION_STARTED_ACTION = "MeditationController.MEDITATION_STARTED";
  public static final String MEDITATION_PAUSED_ACTION = "MeditationController.MEDITATION_PAUSED";
  public static final String MEDITATION_RESUMED_ACTION = "MeditationController.MEDITATION_RESUMED";
  public static final String MEDITATION_STOPPED_ACTION = "MeditationController.MEDITATION_STOPPED";
  public static final String MEDITATION_FINISHED_ACTION = "MeditationController.MEDITATION_FINISHED";

  public static final String RING_BELL_ACTION = "MeditationController.RING_BELL";

  public static final String EXTRA_MEDITATION_PROFILE =
      "MeditationController.PROFILE_EXTRA";

  public static final String EXTRA_CURRENT_STATE =
      "MeditationController.CURRENT_STATE_EXTRA";

  public static final IntentFilter MEDITATION_STARTED_FILTER =
      new IntentFilter(MEDITATION_STARTED_ACTION);

  public static final IntentFilter MEDITATION_PAUSED_FILTER =
      new IntentFilter(MEDITATION_PAUSED_ACTION);

  public static final IntentFilter MEDITATION_RESUMED_FILTER =
      new IntentFilter(MEDITATION_RESUMED_ACTION);

  public static final IntentFilter MEDITATION_STOPPED_FILTER =
      new IntentFilter(MEDITATION_STOPPED_ACTION);

  public static final IntentFilter MEDITATION_FINISHED_FILTER =
      new IntentFilter(MEDITATION_FINISHED_ACTION);

  public static final IntentFilter RING_BELL_FILTER =
      new IntentFilter(RING_BELL_ACTION);

  private static final Singleton<MeditationController> SINGLETON =
      new Singleton<MeditationController>() {
        @Override protected MeditationController createInstance(Context context) {
          return new MeditationController(context);
        }
      };

  /**
   * Starts inactive. Only start swaps in a new state object; the other calls change the one
   * already referenced.
   */
  private AtomicReference<MeditationState> meditationStateRef =
      new AtomicReference<MeditationState>(inactiveMeditationState());

  private final Context applicationContext;

  private MeditationController(Context context) {
    this.applicationContext = context.getApplicationContext();
  }

  public static MeditationController getInstance(Context context) {
    return SINGLETON.getInstance(context);
  }

  public void start(Profile profile) {
    meditationStateRef.set(startMeditation());
    
    // The snapshot is taken after the new state is set, so the started broadcast describes the new
    // session.
    Snapshot startingSnapshot = meditationStateRef.get().startingSnapshot();
    Intent startIntent = createIntent(MEDITATION_STARTED_ACTION, startingSnapshot);
    startIntent.putExtra(EXTRA_MEDITATION_PROFILE, profile);
    Log.v("SITTING: controller start() called with: " + profile + ", snapshot: " + startingSnapshot);
    sendLocalBroadcastSync(startIntent, applicationContext);
  }
  
  public void stop() {
    meditationStateRef.get().stop();
    sendLocalBroadcastSync(createIntent(MEDITATION_STOPPED_ACTION), applicationContext);
    // After broadcasting STOPPED, finished calls stop again and broadcasts FINISHED, so listeners
    // for either action are told.
    finished();
  }
  
  public void pause() {
    meditationStateRef.get().pause();
    sendLocalBroadcastSync(createIntent(MEDITATION_PAUSED_ACTION), applicationContext);
  }
  
  public void resume(Profile profile) {
    meditationStateRef.get().resume();
    Intent resume = createIntent(MEDITATION_RESUMED_ACTION);
    resume.putExtra(EXTRA_MEDITATION_PROFILE, profile);
    sendLocalBroadcastSync(resume, applicationContext);
  }
  
  public void finished() {
    meditationStateRef.get().stop();
    sendLocalBroadcastSync(createIntent(MEDITATION_FINISHED_ACTION), applicationContext);
  }

  public void finished(long alarmTime) {
    MeditationState meditationState = meditationStateRef.get();
    meditationState.stop();
    // The snapshot is taken for alarmTime rather than the current moment.
    sendLocalBroadcastSync(
        createIntent(MEDITATION_FINISHED_ACTION, meditationState.snapshot(alarmTime)),
        applicationContext);
  }
  
  public void ringBell(long alarmTime, AlarmType alarmType, String intervalId, int intervalPosition, long intervalDelayMs) {
    // BellRinger parses the type name with AlarmType.valueOf.
    Intent ringBellIntent = createIntent(RING_BELL_ACTION, meditationStateRef.get().snapshot(alarmTime));
    ringBellIntent.putExtra(AlarmGenerator.EXTRA_ALARM_TYPE, alarmType.name());
    // BellRinger reads these keys back with matching types: a String, an int and a long.
    ringBellIntent.putExtra(AlarmGenerator.EXTRA_INTERVAL_ID, intervalId);
    ringBellIntent.putExtra(AlarmGenerator.EXTRA_INTERVAL_POS, intervalPosition);
    ringBellIntent.putExtra(AlarmGenerator.EXTRA_INTERVAL_DELAY, intervalDelayMs);
    // Delivery is synchronous, so BellRinger's receiver, including any wait in playBell, runs
    // before this call returns.
    sendLocalBroadcastSync(ringBellIntent, applicationContext);
  }
  
  public MeditationState.Snapshot stateFromIntent(Intent intent) {
    // The cast assumes the intent was built by createIntent, so the extra is a Snapshot.
    return (MeditationState.Snapshot) intent.getExtras().getSerializable(EXTRA_CURRENT_STATE);
  }

  private Intent createIntent(String action) {
    // Uses a snapshot of the state at the moment of the call.
    return createIntent(action, currentState());
  }
  
  private Intent createIntent(String action, Snapshot snapshot) {
    Intent intent = new Intent(action);
    intent.putExtra(EXTRA_CURRENT_STATE, snapshot);
    return intent;
  }
  
  /**
   * Package-private, so classes in this package can read the current snapshot without a broadcast.
   */
  Snapshot currentState() {
    return meditationStateRef.get().snapshot();
  }
}
