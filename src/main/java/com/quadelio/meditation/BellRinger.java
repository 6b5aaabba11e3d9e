/*
 * Plays, vibrates and posts a notification for meditation bells requested over a local broadcast.
 * init registers a receiver for RING_BELL_FILTER, and each broadcast reaches ringBell. ringBell
 * reads the user's preferences and the interval extras, takes a short wake lock and, unless set to
 * vibrate only, calls playBell. playBell builds a MediaPlayer from the ringtone, the sound file or
 * the bundled bell, waits until the interval's delay has passed since the previous bell of the
 * same group, starts it and records its start time in intervalBellStartTimes. The newest player is
 * kept in activeMediaPlayer, the one it replaces is stopped and released a second later, and the
 * completion and error callbacks release players and clear that field.
 */
package com.quadelio.meditation;

import static com.quadelio.meditation.AlarmType.FINISHED;
import static com.quadelio.meditation.AlarmType.INTERVAL;
import static com.quadelio.meditation.AlarmType.START;
import static com.quadelio.meditation.MeditationController.RING_BELL_FILTER;
import static com.quadelio.meditation.StaticUtils.createNotification;
import static com.quadelio.meditation.StaticUtils.formatVerboseReadableTime;
import static com.quadelio.meditation.StaticUtils.getDateTimeNowForCurrentTimezone;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.pelretor.meditation.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BellRinger implements OnErrorListener, OnCompletionListener {
  /**
   * createInstance both constructs and calls init, so an instance built here has its bell receiver
   * registered before it is returned.
   */
  private static final Singleton<BellRinger> SINGLETON =
      new Singleton<BellRinger>() {
        @Override protected BellRinger createInstance(Context context) {
          BellRinger bellRinger = new BellRinger(context);
          bellRinger.init();
          return bellRinger;
        }
      };

  /**
   * Seeded from the clock; each notification takes a random id from it, so successive bell
   * notifications usually get different ids and show as separate entries rather than replacing
   * each other.
   */
  private static Random NOTIFICATION_ID_SEED = new Random(System.currentTimeMillis());

  /**
   * Each pattern alternates off and on durations in milliseconds, starting with a zero delay.
   * START and FINISHED give one 1000 ms buzz; INTERVAL gives three 250 ms buzzes with 50 ms gaps.
   */
  private static final Map<AlarmType, long[]> VIBRATE_PATTERNS =
      new HashMap<AlarmType, long[]>() {{
        put(START, new long[] {0, 1000});
        put(INTERVAL, new long[] {0, 250, 50, 250, 50, 250});
        put(FINISHED, new long[] {0, 1000});
      }};

  /**
   * Suffixes for the title built by getNotificationTitleForBell.
   */
  private static final Map<AlarmType, String> READABLE_BELL_NAMES =
      new HashMap<AlarmType, String>() {{
        put(START, "Start Bell");
        put(INTERVAL, "Interval Bell");
        put(FINISHED, "End Bell");
      }};

  private Context applicationContext;
  private PrefsUtils prefsUtils; 

  /**
   * Created in the constructor, so it posts to the looper of the thread that built the instance;
   * playBell uses it to release replaced players later.
   */
  private Handler handler;
  /**
   * Player of the most recent bell. It is read and written only in synchronized methods (playBell,
   * onCompletion and onError), so all access happens under this object's lock.
   */
  private MediaPlayer activeMediaPlayer;
  /**
   * Maps an interval id to the start times in milliseconds of its bells, indexed by position. Each
   * array has three slots, so positions 0 to 2 can be recorded.
   */
  private ConcurrentMap<String, long[]> intervalBellStartTimes = new ConcurrentHashMap<String, long[]>();

  public static BellRinger getInstance(Context context) {
    return SINGLETON.getInstance(context);
  }

  private BellRinger(Context context) {
    this.applicationContext = context;
    this.prefsUtils = PrefsUtils.getInstance(applicationContext);
    this.handler = new Handler();
  }

  public BellRinger init() {
      // The receiver passes applicationContext rather than the broadcast's context, so every
      // lookup in ringBell uses the stored context.
      LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
          Log.v(this + " ringing bell");
          ringBell(applicationContext, intent);
        }
    }, RING_BELL_FILTER, applicationContext);

    return this;
  }
  
  /**
   * Synchronized, so a second bell waits here until the first has finished its wait and started.
   * The player is built before the wait so that its preparation time does not push the bell past
   * its target.
   */
  private synchronized void playBell(String intervalId, final int intervalPosition, long intervalDelay) {
    final MediaPlayer newBellPlayer = initializeMediaPlayer();

    spinUntilStartTime(intervalId, intervalPosition, intervalDelay);

    newBellPlayer.start();
    // The time is recorded after start() so that the next position's delay is measured from when
    // this bell actually began.
    updateIntervalBellStartTime(intervalId, intervalPosition, intervalDelay);

    // The old player is not stopped at once but given one more second, so the end of its sound
    // overlaps the new bell instead of being cut off.
    if(activeMediaPlayer != null) {
      final MediaPlayer oldMediaPlayer = activeMediaPlayer;
      handler.postDelayed(new Runnable(){
        @Override public void run() {
          // An exception from isPlaying or stop means the player is no longer usable; the finally
          // block still releases it before the return completes.
          try {
            if(oldMediaPlayer.isPlaying())
              oldMediaPlayer.stop();
          }catch (Exception e) {
            return; // old media player not being used so it's ok
          } finally {
            oldMediaPlayer.release();
          }
        }
      }, 1000);
    }
    activeMediaPlayer = newBellPlayer;
    Log.v("MediaPlayer.isPlaying = " + activeMediaPlayer.isPlaying());
  }

  /**
   * Waits to start playing the bell until <code>intervalDelay</code>
   * has elapsed since the previous bell in this interval group was started.
   */
  private void spinUntilStartTime(String intervalId, int intervalPosition,
      long intervalDelay) {
    // Position 0 starts a group and never waits. Example: if the previous bell started at 10,000
    // ms and intervalDelay is 3,000, the loop runs until the clock reads 13,000. If no times are
    // recorded for the id, it logs and plays at once.
    if(intervalPosition != 0) {
      long[] startTimes = intervalBellStartTimes.get(intervalId);
      if(startTimes == null) {
        Log.verbose("Error: startTimes is null for " + intervalId);
      } else {
        long lastStartTime = startTimes[intervalPosition - 1];
        long targetTime = lastStartTime + intervalDelay;
        Log.verbose("********* Spinning for bell...");
        while(System.currentTimeMillis() < targetTime);
        Log.verbose("********* Finished spinning for bell");
      }
    }
  }

  private void updateIntervalBellStartTime(String intervalId, int intervalPosition, long intervalDelay) {
    long[] startTimes = new long[3];
    // putIfAbsent keeps a single array per id even with concurrent callers. When an array already
    // exists, the new empty one is discarded and the existing one is updated in place.
    long[] prevStartTime = intervalBellStartTimes.putIfAbsent(intervalId, startTimes);
    if(prevStartTime != null)
      startTimes = prevStartTime;
    // intervalPosition must be 0, 1 or 2; a larger value throws ArrayIndexOutOfBoundsException.
    startTimes[intervalPosition] = System.currentTimeMillis();
  }

  @Override
  public synchronized void onCompletion(MediaPlayer mp) {
    mp.release();
    // The field is cleared only when it still points to this player, so a newer bell's reference
    // is not dropped.
    if(activeMediaPlayer == mp)
      activeMediaPlayer = null;
  }

  @Override
  public synchronized boolean onError(MediaPlayer player, int what, int extra) {
    Log.v("onError in MediaPlayer");
    player.release();
    if(activeMediaPlayer == player)
      activeMediaPlayer = null;
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
    // for it.
    return true;
  }

  private MediaPlayer initializeMediaPlayer() {
    Log.v("initializing MediaPlayer");
    MediaPlayer bellPlayer = initBellPlayer();
    finishConfiguringBellPlayer(bellPlayer);
    return bellPlayer;
  }

  private void finishConfiguringBellPlayer(MediaPlayer bellPlayer) {
    bellPlayer.setOnErrorListener(this);
    bellPlayer.setOnCompletionListener(this);
    bellPlayer.setVolume(1f, 1f);
    // The partial wake lock keeps the CPU running while the sound plays; a volume of 1f is full on
    // both channels.
    bellPlayer.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK);    
  }

  private MediaPlayer initBellPlayerWithDefault() {
    MediaPlayer bellPlayer;
    Log.v("Playing bell using default bell sound ");
    bellPlayer = MediaPlayer.create(applicationContext, R.raw.longer_bell_ogg);
    return bellPlayer;
  }

  /**
   * Ringtone mode is checked before sound file mode. If neither is set, or the chosen source gives
   * null (MediaPlayer.create returns null when it cannot build a player), the bundled bell is
   * used.
   */
  private MediaPlayer initBellPlayer() {
    MediaPlayer bellPlayer = null;
    if(prefsUtils.isRingtoneModeEnabled()) {
      bellPlayer = initRingtoneBellRinger();
    } else if(prefsUtils.isSoundFileModeEnabled()) {
      bellPlayer = initSoundFileBellRinger(bellPlayer);
    }

    if(bellPlayer == null) {
      bellPlayer = initBellPlayerWithDefault();
    }
    return bellPlayer;
  }

  /**
   * Returns the argument unchanged when no usable URI is stored; from initBellPlayer that argument
   * is null, which leads to the default bell.
   */
  private MediaPlayer initSoundFileBellRinger(MediaPlayer bellPlayer) {
    Uri mediaFileUri = prefsUtils.getSoundFileUriPref();
    if(mediaFileUri != null && StaticUtils.uriExists(mediaFileUri, applicationContext)) {
      Log.v("Playing bell using media file: " + mediaFileUri);
      bellPlayer = MediaPlayer.create(applicationContext, mediaFileUri);
    }
    return bellPlayer;
  }

  private MediaPlayer initRingtoneBellRinger() {
    MediaPlayer bellPlayer = null;
    Uri ringtoneUri = prefsUtils.getRingtoneUri();
    if(ringtoneUri != null) {
      Log.v("Playing bell using ringtone: " + ringtoneUri);
      bellPlayer = MediaPlayer.create(applicationContext, ringtoneUri);
    }
    return bellPlayer;
  }

  @SuppressLint("Wakelock")
  private void ringBell(Context context, Intent intent) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Resources resources = context.getResources();

    // vibrateOnly matters only together with vibrate: the sound is skipped only when both are
    // true, and with vibrate false the bell always plays.
    boolean vibrate = prefs.getBoolean(resources.getString(R.string.KEY_ENABLE_BELL_NOTIFICATION_VIBRATE), false);
    boolean vibrateOnly = prefs.getBoolean(resources.getString(R.string.KEY_ENABLE_BELL_VIBRATE_ONLY), false);

    Bundle extras = intent.getExtras();
    String intervalId = extras.getString(AlarmGenerator.EXTRA_INTERVAL_ID);
    int intervalPosition = extras.getInt(AlarmGenerator.EXTRA_INTERVAL_POS);
    long intervalDelay = extras.getLong(AlarmGenerator.EXTRA_INTERVAL_DELAY);

    PowerManager pm = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
    //TODO see if we need both wake lock and mediaPlayer.setWakeMode
    WakeLock newWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BellRinger");
    // Acquired with a 2000 ms timeout, so it releases itself without an explicit release call.
    newWakeLock.acquire(2000);
    Log.v("Acquired wake lock before bell = " + newWakeLock.isHeld());

    if(!(vibrate && vibrateOnly)) {
      playBell(intervalId, intervalPosition, intervalDelay);
    }

    // The extra holds the enum's name as a String; valueOf throws if the name is unknown.
    AlarmType alarmType = AlarmType.valueOf((String)extras.getSerializable(AlarmGenerator.EXTRA_ALARM_TYPE));
    if(vibrate) {
      Log.verbose("Vibrating!!");
      Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      // A repeat index of -1 plays the pattern once.
      v.vibrate(VIBRATE_PATTERNS.get(alarmType), -1);
    }

    if(prefs.getBoolean(context.getResources().getString(R.string.KEY_ENABLE_BELL_NOTIFICATIONS),
        false)) {
      Notification notification = createNotification(
          getNotificationTitleForBell(alarmType),
          "Rung bell at " +
              formatVerboseReadableTime(getDateTimeNowForCurrentTimezone()), context);

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(
          Context.NOTIFICATION_SERVICE);
      notificationManager.notify(NOTIFICATION_ID_SEED.nextInt(), notification);
    }
  }

  private String getNotificationTitleForBell(AlarmType alarmType) {
    // For INTERVAL this gives "Meditation Helper: Interval Bell".
    return "Meditation Helper: " + READABLE_BELL_NAMES.get(alarmType);
  }
}
