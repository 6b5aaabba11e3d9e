/*
 * Schedules meditation alarms with the system AlarmManager and cancels them as the meditation
 * changes state. A single shared instance, built through SINGLETON, registers local broadcast
 * receivers in init. Start and resume broadcasts build alarms from the profile with AlarmGenerator
 * and schedule each one. Pause and stop cancel every alarm, while finish cancels all but the
 * finishing alarms. The alarm-finished broadcast sent by AlarmReceiver drops that alarm's record.
 * activeIntents and finishingIntents map generated alarm ids to their PendingIntents, and
 * ringingTimes remembers times that already have a ringing alarm, so that a later alarm at the
 * same time is muted.
 */
package com.quadelio.meditation;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.quadelio.meditation.model.Profile;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AlarmController {
	public static final String ALARM_FINISHED_ACTION = "AlarmController.ALARM_FINISHED";
    public static final String EXTRA_ALARM_ID = "AlarmController.ALARM_ID";
	
	/**
	 * The factory calls init right after construction, so the receivers are registered once for
	 * the instance that getInstance hands out.
	 */
	private static final Singleton<AlarmController> SINGLETON = new Singleton<AlarmController>() {
        @Override
        protected AlarmController createInstance(Context context) {
            AlarmController controller = new AlarmController(context);
            controller.init();
            return controller;
        }
    };
    private Context applicationContext;

    /**
     * Every scheduled alarm, keyed by the id from createUniqueId, so it can be cancelled later;
     * finishingIntents holds the subset whose type is FINISHED.
     */
    private Map<String, PendingIntent> activeIntents;
    private Map<String, PendingIntent> finishingIntents;
    private AlarmGenerator alarmGenerator;
	/**
	 * Shared by createUniqueId and the PendingIntent request codes, so one scheduleAlarm call
	 * takes two numbers, for example 0 for the id and 1 for the request code.
	 */
	private AtomicInteger requestCodeCounter = new AtomicInteger();
	/**
	 * Synchronized because scheduleAlarm is also reached from AlarmReceiver when it reschedules
	 * repeating alarms.
	 */
	private Set<Long> ringingTimes;
    
    public static AlarmController getInstance(Context context) {
        return SINGLETON.getInstance(context);
    }

    private AlarmController(Context context) {
        this.applicationContext = context;
        this.activeIntents = new HashMap<String, PendingIntent>();
        this.finishingIntents = new HashMap<String, PendingIntent>();
        this.alarmGenerator = new AlarmGenerator(context);
        this.ringingTimes = Collections.synchronizedSet(new HashSet<Long>());
    }
    
    public AlarmController init() {
    	// intentFilter to create the Alarms when meditation starts...
        IntentFilter createAlarmsFilter = new IntentFilter(MeditationController.MEDITATION_STARTED_ACTION);
        createAlarmsFilter.addAction(MeditationController.MEDITATION_RESUMED_ACTION);
        LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The profile and the state snapshot both come from the broadcast extras, so a
                // start or resume broadcast without the profile extra fails here.
                Profile profile = (Profile) intent.getExtras().getSerializable(MeditationController.EXTRA_MEDITATION_PROFILE);
                List<AlarmGenerator.Alarm> alarms = alarmGenerator.generateAlarms(profile, MeditationController.getInstance(applicationContext)
                        .stateFromIntent(intent));
                initializeAlarms(alarms);
            }
        }, createAlarmsFilter, applicationContext);
        
        // intentFilter to remove all Alarms when meditation is paused or stopped...
        IntentFilter removeAlarmsFilter = new IntentFilter(MeditationController.MEDITATION_PAUSED_ACTION);
        removeAlarmsFilter.addAction(MeditationController.MEDITATION_STOPPED_ACTION);
        LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	removeAlarms(false);
            }
        }, removeAlarmsFilter, applicationContext);
        
        // intentFilter to remove all but the finishing Alarms when meditation is finished
        LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	removeAlarms(true);
            }
        }, MeditationController.MEDITATION_FINISHED_FILTER, applicationContext);
        
        // when the alarmReceiver finishes with an alarm we get a notification and remove the alarm from our list
        LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id is the one scheduleAlarm put into the alarm intent, which AlarmReceiver
                // copies back into this broadcast.
                String alarmId = intent.getExtras().getString(EXTRA_ALARM_ID);
                Log.v("alarm with id " + alarmId + " has finished");
                removeActiveAlarm(alarmId);
            }
        }, new IntentFilter(ALARM_FINISHED_ACTION), applicationContext);
        
        return this;
    }
    
    private void removeAlarms(boolean triggeredByFinishedMeditation) {
    	/*
    	 * we create a copy of the activeAlarms map as we then we can remove 
    	 * alarm key+alarm types from the active alarm list.
    	 */
    	Log.v("removeAlarms numActive = "+activeIntents.size());
		AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        // Iterating the live map while removeActiveAlarm deletes from it would throw
        // ConcurrentModificationException.
        Map<String, PendingIntent> activeAlarms = new HashMap<String, PendingIntent>(activeIntents);
        for (Map.Entry<String, PendingIntent> pendingIntentEntry : activeAlarms.entrySet()) {
        	String alarmKey = pendingIntentEntry.getKey();
        	PendingIntent pendingIntent = pendingIntentEntry.getValue();

        	/*
        	 * When meditation has finished the finishing alarms are kept,
        	 * otherwise every alarm is removed
        	 */
        	if (triggeredByFinishedMeditation && this.finishingIntents.containsKey(alarmKey)) {
        		continue;
        	}

	        Log.v("Cancelled alarm: "+pendingIntent);
	        // Cancelling matches the PendingIntent that scheduleAlarm stored, so it removes
	        // exactly that alarm from AlarmManager.
	        alarmManager.cancel(pendingIntent);
	        removeActiveAlarm(alarmKey);
	    }
    }

    /**
     * Forgets an alarm in both maps without touching AlarmManager. An unknown key is only logged,
     * so a repeated finished notification for the same id does no harm.
     */
    private void removeActiveAlarm(String alarmKey) {
    	if (this.activeIntents.remove(alarmKey) !=null) {
    		Log.v("Removed alarm: "+alarmKey);
    	} else {
    		Log.v("Tried to remove alarm "+alarmKey+" but couldn't find it");
    	}
    	this.finishingIntents.remove(alarmKey);
    }
    
    private void initializeAlarms(List<AlarmGenerator.Alarm> alarms) {
        for (AlarmGenerator.Alarm alarm : alarms) {
            scheduleAlarm(alarm);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
	void scheduleAlarm(AlarmGenerator.Alarm alarm) {      
    	AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);

    	String alarmId = createUniqueId();
    	Intent intent = new Intent(applicationContext,AlarmReceiver.class);
    	
		// Clears any muted flag carried over, for example from a repeating alarm rescheduled by
		// AlarmReceiver, so muting is decided again below from ringingTimes alone.
		if (alarm.hasFlag(AlarmGenerator.FLAG_BELL_MUTED)) {
			alarm.removeFlag(AlarmGenerator.FLAG_BELL_MUTED);
		}
    	
    	// The first alarm at a given time rings and later ones are muted. For two alarms both at
    	// time T, the first adds T and the second finds it and gets FLAG_BELL_MUTED.
    	if (this.ringingTimes.contains(alarm.getTime())) {
    		Log.v("Flags before: "+alarm.getFlags());
        	alarm.addFlag(AlarmGenerator.FLAG_BELL_MUTED);
        	Log.v("Flags after: "+alarm.getFlags());
    	} else {
    		this.ringingTimes.add(alarm.getTime());
    	}

    	intent.putExtra(AlarmGenerator.EXTRA_FLAGS, alarm.getFlags());
    	intent.putExtra(AlarmGenerator.EXTRA_TIME, alarm.getTime());
    	intent.putExtra(AlarmGenerator.EXTRA_ALARM_TYPE, alarm.getType());
    	intent.putExtra(EXTRA_ALARM_ID, alarmId);
    	intent.putExtra(AlarmGenerator.EXTRA_INTERVAL_ID, alarm.getIntervalId());
    	intent.putExtra(AlarmGenerator.EXTRA_INTERVAL_POS, alarm.getIntervalPosition());
    	intent.putExtra(AlarmGenerator.EXTRA_INTERVAL_DELAY, alarm.getIntervalDelayMs());
    	intent.putExtra(AlarmGenerator.EXTRA_REPEATING_INTERVAL, alarm.getIntervalLengthInMilliseconds());

    	// Each PendingIntent gets a fresh request code, so FLAG_UPDATE_CURRENT never overwrites
    	// the extras of another pending alarm with the same target.
    	final PendingIntent sender = PendingIntent.getBroadcast(applicationContext, requestCodeCounter.getAndIncrement(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	// set alarm based on OS version...
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    		alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getTime(), sender);
    	} else {
    		alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarm.getTime(), sender);
    	}
    	
    	// keep a reference to the PendingIntent for later cancellation etc...
		activeIntents.put(alarmId, sender);
		// Alarm stores its type as the enum name, so the check compares strings.
		if (AlarmType.FINISHED.name().equals(alarm.getType())) {
			finishingIntents.put(alarmId, sender);
		}
		
    	Log.v("Created alarm: "+alarm);
    }
	
	private String createUniqueId() {
		return "alarm:"+System.currentTimeMillis()+":"+requestCodeCounter.getAndIncrement();
	}
}
