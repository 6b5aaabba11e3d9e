/*
 * Immutable pairing of a day with an int actual time, set once in the constructor and exposed
 * through getters and toString.
 */
package com.quadelio.meditation.model;

import org.joda.time.DateTime;

/**
 * Models sequence data per day
 */
public class SequenceData {

	private final int actualTime;
	private final DateTime day;
	
	public SequenceData(int actualTime, DateTime day) {
		this.actualTime = actualTime;
		this.day = day;
	}
	
	public int getActualTime() {
		return actualTime;
	}
	
	public DateTime getDay() {
		return day;
	}

	@Override
	public String toString() {
		return "SequenceData [actualTime=" + actualTime + ", day=" + day + "]";
	}
	
}
