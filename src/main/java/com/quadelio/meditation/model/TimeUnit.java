/*
 * Two units for interval lengths: convertToSeconds multiplies MINUTES by 60, and toString(long)
 * gives the lowercase unit name, dropping the final s when the length is 1.
 */
package com.quadelio.meditation.model;

public enum TimeUnit {	
	MINUTES,
	SECONDS;
	
	public long convertToSeconds(long length) {
		return (name().equals("MINUTES") ? (length * 60) : length);
	}

	@Override
	public String toString() {
		return (name().equals("MINUTES") ? "minutes" : "seconds");
	}

	public String toString(long length) {
		String str = (name().equals("MINUTES") ? "minutes" : "seconds");
		if (length == 1) {
			str = str.substring(0, str.length() -1);
		}
		return str;
	}
	
	public String toShortString() {
		return (name().equals("MINUTES") ? "m" : "s");
	}	
}
