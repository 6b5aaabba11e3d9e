/*
 * Builds the list of alarms for a meditation session from a profile and the current state
 * snapshot. generateAlarms adds the preparation bells, then, unless the sitting time is
 * open-ended, the sitting-end bells plus a separate session-finished alarm, and finally the
 * interval bells. addAlarms works out each time from the start time, the paused time, an offset,
 * the interval length and the gap between the bells of one set, and it drops times already past.
 * Alarm carries these values along with a mutable flag bitmask, which AlarmController and
 * AlarmReceiver pass through intent extras.
 */
package com.quadelio.meditation;

import android.content.Context;

import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.LocalTime;

class AlarmGenerator {
	
	public static final String ALARM_PREFIX = "AlarmGenerator.ALARM";
	public static final String EXTRA_FLAGS = "AlarmGenerator.FLAGS";
	public static final String EXTRA_TIME = "AlarmGenerator.TIME";
	public static final String EXTRA_ALARM_TYPE = "AlarmGenerator.ALARM_TYPE";
	public static final String EXTRA_INTERVAL_ID = "AlarmGenerator.INTERVAL_ID";
	public static final String EXTRA_INTERVAL_POS = "AlarmGenerator.INTERVAL_POS";
	public static final String EXTRA_INTERVAL_DELAY = "AlarmGenerator.INTERVAL_DELAY";
	public static final String EXTRA_REPEATING_INTERVAL = "com.quadelio.com.quadelio.meditation.AlarmGeneration.REPEATING_INTERVAL";

	/**
	 * Each flag is a distinct power of two, so flags combine with | and are tested with &.
	 */
	public static final int FLAG_RING_BELL = 1;
	public static final int FLAG_MEDITATION_SESSION_FINISHED = 2;
	public static final int FLAG_REPEATING = 4;
	public static final int FLAG_BELL_MUTED = 8;
	
	/*
	 * Allows us to create a totally unique id for each alarm so we can pretty safely differentiate between
	 * overlapping alarms
	 */
	private AtomicInteger counter = new AtomicInteger();
	private final PrefsUtils prefsUtils;

	/**
	 * The context is not kept. Only the preferences are used, to read the gap between bells.
	 */
	AlarmGenerator(Context context, PrefsUtils prefsUtils) {
    	this.prefsUtils = prefsUtils;
    }
	
	AlarmGenerator(Context context) {
    	this(context, PrefsUtils.getInstance(context));
    }
    
    List<Alarm> generateAlarms(Profile profile, MeditationState.Snapshot currentState) {
    	List<Alarm> alarms = new ArrayList<Alarm>();

    	Interval startingInterval = profile.getPreparationTime();
        Interval[] intervalBells = profile.getIntervalBellTimes();
        Interval finishingInterval = profile.getSittingTime();
        long gapBetweenBells = prefsUtils.getGapBetweenBells();        

        // Preparation bells use offset 0. The later groups are offset by the preparation length,
        // and the 1000L keeps that multiplication in long arithmetic.
        addAlarms(startingInterval, gapBetweenBells, alarms, currentState, 0, FLAG_RING_BELL, AlarmType.START);
        
    	if (finishingInterval.getType() != Interval.Type.OPEN_ENDED) {
            addAlarms(finishingInterval, gapBetweenBells, alarms, currentState,  
            		startingInterval.getLengthInSeconds()*1000L, FLAG_RING_BELL, AlarmType.FINISHED);
        	// This alarm sets only FLAG_MEDITATION_SESSION_FINISHED, not FLAG_RING_BELL. It fires
        	// at start plus paused time plus preparation plus sitting length, and its FINISHED
        	// type keeps it when AlarmController removes alarms on finish.
        	alarms.add(new Alarm(currentState.getStartTime() + currentState.getPausedTime(TimeUnit.MILLISECONDS) + startingInterval.getLengthInMilliseconds() +
        			finishingInterval.getLengthInMilliseconds(),
        			this.newKey(),
        			FLAG_MEDITATION_SESSION_FINISHED,
        			finishingInterval.getLengthInMilliseconds(),
        			AlarmType.FINISHED,
        			"finished",
        			0,
        			gapBetweenBells
        			));
        }
        
        for (Interval interval : intervalBells) {
            addAlarms(interval, gapBetweenBells, alarms, currentState,  startingInterval.getLengthInSeconds()*1000L, FLAG_RING_BELL, AlarmType.INTERVAL);
        }
        
		return alarms;
    }
    
    /**
     * All alarms from one call share a random intervalId, and each one carries its index i as its
     * position. Bell i of the set is shifted by i times gapInMillis.
     */
    private void addAlarms(Interval interval, 
    		long gapInMillis, 
    		List<Alarm> alarms, 
    		MeditationState.Snapshot currentState, 
    		long offset, 
    		int flags,
    		AlarmType alarmType) {
    	String intervalId = UUID.randomUUID().toString();
        for (int i = 0; i < interval.getNumTimes(); i++) {
        	long alarmTime;
        	long intervalLength = interval.getLengthInMilliseconds();
            if (interval.getType() == Interval.Type.EVERY) {
            	// Setting this on the flags parameter marks every alarm of this set as repeating,
            	// so AlarmReceiver reschedules each one after it fires.
            	flags |= FLAG_REPEATING;
            	int idx = 0;
            	// first repetition that is not already in the past
            	do {
            		idx++;
            		alarmTime = currentState.getStartTime() + offset + currentState.getPausedTime(TimeUnit.MILLISECONDS) + idx * intervalLength + (i * gapInMillis);
            	} while (alarmTime < currentState.getNow());
            } else {
                // A one-shot bell fires once at the end of the interval. For example, with a 60 s
                // preparation offset, a 20 minute length and a 5 s gap, bell 2 fires at start+21
                // min+10 s.
                alarmTime = currentState.getStartTime() + offset + currentState.getPausedTime(TimeUnit.MILLISECONDS) + intervalLength + (i * gapInMillis);
            }
            // Only one-shot times can fall before now here, because the repeating loop already
            // stops at a time that is now or later.
            if (alarmTime >= currentState.getNow()) {
            	// The interval length stored on the alarm becomes the repeat period that
            	// AlarmReceiver adds to the fired time.
            	alarms.add(new Alarm(alarmTime, this.newKey(), flags, interval.getLengthInMilliseconds(), alarmType, intervalId, i, prefsUtils.getGapBetweenBells()));
            }
        }
    }
    
    /**
     * Keys count up from 0 for each generator instance, so they are distinct within one instance.
     */
    private String newKey() {
    	return ALARM_PREFIX + counter.getAndIncrement();
    }
    
    public static class Alarm {
    	private final long time;
    	/**
    	 * Kept only so toString can show the time of day.
    	 */
    	private final LocalTime localTime;
    	private final String key;
    	private int flags;
    	private final String type;
    	private final long intervalLengthInMilliseconds;
    	private final String intervalId;
    	private final int intervalPosition;
    	private final long intervalDelayMs;  // delay in milliseconds between two alarms in a set of interval alarms.
    	
		public Alarm(long time, String key, int flags, long intervalLengthInMilliseconds, AlarmType type, String intervalId, int intervalPos, long intervalDelay) {
			super();
			this.time = time;
			this.localTime = new LocalTime(time);
			this.key = key;
			this.flags = flags;
			this.intervalLengthInMilliseconds = intervalLengthInMilliseconds;
			// Stored as the enum name, so it can travel as a string extra and be turned back into
			// an enum with valueOf in AlarmReceiver.
			this.type = type.name();
			this.intervalId = intervalId;
			this.intervalPosition = intervalPos;
			this.intervalDelayMs = intervalDelay;
		}
		
		public long getIntervalLengthInMilliseconds() {
			return this.intervalLengthInMilliseconds;
		}
		
		public long getTime() {
			return time;
		}

		public void addFlag(int anotherFlag) {
			this.flags = this.flags | anotherFlag;
		}
		
		public void removeFlag(int flag) {
			this.flags = this.flags & ~flag;
		}
		
		/**
		 * True only when every bit of flag is set, which matters if a combined mask is passed.
		 */
		public boolean hasFlag(int flag) {
			return (flags & flag) == flag;
		}

		public String getKey() {
			return key;
		}

		public int getFlags() {
			return flags;
		}
		
		public String getType() {
			return this.type;
		}
		
		public String getIntervalId() {
			return this.intervalId;
		}

		public int getIntervalPosition() {
			return intervalPosition;
		}

		public long getIntervalDelayMs() {
			return intervalDelayMs;
		}

		@Override
		public String toString() {
			return "Alarm [time=" + localTime.toString() + ", key=" + key + ", type="+type+", flags=" + flags + ", "+flagToString("ringBell", FLAG_RING_BELL)+", "+flagToString("bellMuted",FLAG_BELL_MUTED)+", "+flagToString("sessionFinished",FLAG_MEDITATION_SESSION_FINISHED)+", "+flagToString("repeating",FLAG_REPEATING)+ "]";
		}
		
		private String flagToString(String name, int flag) {
			return name+"="+((flags & flag) == flag);
		}
    }
}
