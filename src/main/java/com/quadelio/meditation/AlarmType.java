package com.quadelio.meditation;

/**
 * The kinds of bell a sitting rings: to start, during, and to finish.
 */
public enum AlarmType {
	START,
	INTERVAL,
	FINISHED
}
