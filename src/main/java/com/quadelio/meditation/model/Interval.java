/*
 * Models one timed bell: a length in minutes or seconds, a bell id, a type (AT, EVERY or
 * OPEN_ENDED) and how many times it sounds. prepare serializes the five fields into a
 * colon-separated string. reconstitute parses that form back, and also accepts older strings of
 * three or four fields. Instances sort by their length in seconds, and equality and hashing use
 * all five fields.
 */
package com.quadelio.meditation.model;

import com.quadelio.meditation.db.Persistable;

import java.io.Serializable;

public class Interval implements Persistable, Serializable, Comparable<Interval> {

	/**
	 * Each type carries the prefix used by the short and long display strings; OPEN_ENDED's text
	 * replaces the whole display instead of prefixing it.
	 */
	public enum Type { 
		AT ("@ ", "after "), 
		EVERY ("* ", "every "), 
		OPEN_ENDED ("unlimited", "unlimited"); 
		
		private String shortStr;
		private String longStr;
		
		private Type(String shortStr, String longStr) {
			this.shortStr = shortStr;
			this.longStr = longStr;
		}
		public String toShortString() { return shortStr; }
		public String toLongString() { return longStr; }
	};
	
	private static final long serialVersionUID = 1L;

	private long length;
	private TimeUnit unit;
	private int bellId;
	private Type type;
	private int numTimes;
	
	/**
	 * Parses a string produced by prepare; see reconstitute for the accepted forms.
	 */
	public Interval(String persistedString) {
		reconstitute(persistedString);
	}
	
	/**
	 * Defaults to type AT and a count of 1 through the longer constructors.
	 */
	public Interval(long length, TimeUnit unit, int bellId) {
		this(length, unit, bellId, Type.AT);
	}

	public Interval(long length, TimeUnit unit, int bellId, Type type) {
		this(length, unit, bellId, type, 1);
	}

	public Interval(long length, TimeUnit unit, int bellId, Type type, int numTimes) {
		this.length = length;
		this.unit = unit;
		this.bellId = bellId;
		this.type = type;
		this.numTimes = numTimes;
	}

	public void updateInterval(long length, TimeUnit unit) {
		this.length = length;
		this.unit = unit;
	}
	
	public long getLengthInSeconds() {
		return unit.convertToSeconds(length);
	}
	
	public long getLengthInMilliseconds() {
		return getLengthInSeconds() * 1000;
	}

	public long getLength() {
		return length;
	}
	
	public TimeUnit getUnit() {
		return unit;
	}
	
	public int getNumTimes() {
		return numTimes;
	}
	
	public void setNumTimes(int num) {
		numTimes = num;
	}
	
	public int getBellId() {
		return bellId;
	}
	
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setBellId(int bellId) {
		this.bellId = bellId;
	}

	@Override
	public String toString() {
		return toPlainString();
	}
	
	public String toPlainString() {
		// For 1 minute this gives "1 minute", since TimeUnit.toString(long) drops the plural s
		// when the length is 1.
		return (type != Type.OPEN_ENDED ? (length + " " + unit.toString(length)) : type.toLongString()); 
	}
	
	public String toLongString() {
		return (type != Type.OPEN_ENDED ? type.toLongString() + length + " " + unit.toString(length) : type.toLongString()); 
	}
	
	public String toShortString() {
		// For an AT interval of 10 minutes this gives "@ 10m"; an open-ended one gives just
		// "unlimited".
		return (type != Type.OPEN_ENDED ? type.toShortString() + length + unit.toShortString() : type.toShortString()); 
	}
	
	@Override
	public int compareTo(Interval otherInterval) {
		// Compares by total seconds, so 2 minutes against 90 seconds gives 120 - 90 = 30 and sorts
		// after it; only the converted length matters, not the unit.
		return (int)(getLengthInSeconds() - otherInterval.getLengthInSeconds());
	}
	
	@Override
	public final String prepare() {
		// Fields are joined with colons; for example length 10, MINUTES, a bell id, AT and count 1
		// gives "10:MINUTES:<bell id>:AT:1". Enum names are stored, so renaming a TimeUnit or Type
		// constant stops stored strings from parsing.
		return length + ":" + unit.name() + ":" + bellId + ":" + type.name() + ":" + numTimes;
	}

	@Override
	public final void reconstitute(String persistedString) {
		// Only the first field is trimmed; the unit and type names must match enum names exactly
		// or valueOf throws IllegalArgumentException.
		String[] fields = persistedString.split(":");
		long length = Long.parseLong(fields[0].trim());
		TimeUnit unit = TimeUnit.valueOf(fields[1]);
		int bellId = Integer.parseInt(fields[2]);
		updateInterval(length, unit);
		setBellId(bellId);
		// Strings with three fields get type AT, and strings with three or four fields get a count
		// of 1, the same defaults the constructors use.
		if (fields.length > 3) {
			type = Type.valueOf(fields[3]);
		}
		else {
			type = Type.AT;
		}
		if (fields.length > 4) {
			numTimes = Integer.parseInt(fields[4]);
		}
		else {
			numTimes = 1;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + bellId;
		result = prime * result + (int) (length ^ (length >>> 32));
		result = prime * result + numTimes;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((unit == null) ? 0 : unit.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Interval other = (Interval) obj;
		if (bellId != other.bellId)
			return false;
		if (length != other.length)
			return false;
		if (numTimes != other.numTimes)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (unit == null) {
			if (other.unit != null)
				return false;
		} else if (!unit.equals(other.unit))
			return false;
		return true;
	}

}
