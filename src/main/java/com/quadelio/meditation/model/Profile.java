/*
 * Models a meditation profile: a name, a preparation interval, a sitting interval and a list of
 * interval bells kept in ascending order of length. Bells added one at a time are re-sorted with
 * Interval.compareTo, while the array constructor keeps the caller's order. toExportableString
 * writes a comma-separated line, and fromExportableString parses one into a new Profile. Commas in
 * the name are escaped so that the separator stays unambiguous. equals and hashCode ignore the id
 * and compare only the name, the intervals and the bell list.
 */
package com.quadelio.meditation.model;

import com.pelretor.meditation.R;
import com.quadelio.meditation.Log;
import com.quadelio.meditation.service.ImportExportable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Profile implements Serializable, ImportExportable<Profile> {

	private static final long serialVersionUID = 1L;
	/**
	 * Replaces commas inside a profile name in the exported line, since commas separate the fields
	 * there.
	 */
	private static final String COMMA_REPLACEMENT = "_COMMA_";
	
	public static final int DEFAULT_INTERVAL_BELL_ID = R.raw.longer_bell_ogg;
	public static final int DEFAULT_PREPARATION_BELL_ID = R.raw.longer_bell_ogg;
	public static final int DEFAULT_END_BELL_ID = R.raw.longer_bell_ogg;
	
	/**
	 * Starts at -1 until setId is called.
	 */
	private long id = -1;
	private String name;
	private Interval preparationTime;
	private Interval sittingTime;
	private List<Interval> intervalBellList;
	
	/**
	 * Only the bell list is created; name and both intervals stay null until set, as
	 * fromExportableString does.
	 */
	public Profile() {
		this.intervalBellList = new ArrayList<Interval>();
	}
	
	public Profile(String name, Interval sittingTime, Interval preparationTime, Interval[] intervalBellTimes) {
		this.name = name;
		this.sittingTime = sittingTime;
		this.preparationTime = preparationTime;
		// Copies the array's elements in the given order without sorting, unlike addIntervalBell.
		this.intervalBellList = new ArrayList<Interval>(intervalBellTimes.length);
		this.intervalBellList.addAll(Arrays.asList(intervalBellTimes));
	}
	
	public Profile(String name, Interval sittingTime) {
		// Uses a zero-second preparation interval with the default preparation bell.
		this(name, sittingTime, new Interval(0, TimeUnit.SECONDS, DEFAULT_PREPARATION_BELL_ID));
	}

	public Profile(String name, Interval sittingTime, Interval preparationTime) {
		this(name, sittingTime, preparationTime, new Interval[0]);
	}

	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Interval getPreparationTime() {
		return preparationTime;
	}
	
	public Interval getSittingTime() {
		return sittingTime;
	}
	
	public long getPreparationTimeInSeconds() {
		return preparationTime.getLengthInSeconds();
	}
	
	public void setPreparationTime(Interval time) {
		preparationTime = time;
	}
	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((intervalBellList == null) ? 0 : intervalBellList.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((preparationTime == null) ? 0 : preparationTime.hashCode());
		result = prime * result + ((sittingTime == null) ? 0 : sittingTime.hashCode());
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
		Profile other = (Profile) obj;
		if (intervalBellList == null) {
			if (other.intervalBellList != null)
				return false;
		} else if (!intervalBellList.equals(other.intervalBellList))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (preparationTime == null) {
			if (other.preparationTime != null)
				return false;
		} else if (!preparationTime.equals(other.preparationTime))
			return false;
		if (sittingTime == null) {
			if (other.sittingTime != null)
				return false;
		} else if (!sittingTime.equals(other.sittingTime))
			return false;
		return true;
	}

	public long getSittingTimeInSeconds() {
		return sittingTime.getLengthInSeconds();
	}

	public void setSittingTime(Interval time) {
		sittingTime = time;
	}

	public void addIntervalBell(Interval interval) {
		intervalBellList.add(interval);
		// Re-sorting after each add keeps the list ordered by length in seconds, so the positions
		// used by getIntervalAt and deleteIntervalAt refer to that order.
		Collections.sort(intervalBellList);
	}

	public void deleteIntervalAt(int position) {
		intervalBellList.remove(position);
	}

	public Interval getIntervalAt(int position) {
		return intervalBellList.get(position);
	}

	public int getNumberOfIntervals() {
		return intervalBellList.size();
	}

	/**
	 * Removing and re-adding re-sorts the list, so the updated bell may end up at a different
	 * position from the one passed in.
	 */
	public void updateIntervalAt(int position, Interval interval) {
		deleteIntervalAt(position);
		addIntervalBell(interval);
	}

	public Interval[] getIntervalBellTimes() {
		// Returns a new array, so resizing or reassigning it leaves the profile's list unchanged,
		// though the Interval objects in it are shared.
		return intervalBellList.toArray(new Interval[0]);
	}

	
	@Override
	public String toString() {
		return "Profile [id=" + id + ", intervalBellList=" + intervalBellList + ", name=" + name + ", preparationTime="
				+ preparationTime + ", sittingTime=" + sittingTime + "]";
	}

	@Override
	public Profile fromExportableString(String profileString) {
		// Builds and returns a separate Profile and leaves this instance unchanged. Any parse
		// failure, such as a missing field or a non-numeric id or count, is logged and yields
		// null.
		Profile profile = new Profile();
		StringTokenizer tok = new StringTokenizer(profileString, ",");
		try {
			profile.setId(Long.parseLong(tok.nextToken()));
			profile.setName(unescapeCommas(tok.nextToken()));
			profile.setPreparationTime(new Interval(tok.nextToken()));
			profile.setSittingTime(new Interval(tok.nextToken()));

			// The count field says how many interval tokens follow; tokens beyond that count are
			// ignored.
			int numIntervals = Integer.parseInt(tok.nextToken());
			for (int i = 0; i < numIntervals; i++) {
				profile.addIntervalBell(new Interval(tok.nextToken()));
			}
		} catch (NoSuchElementException nsee) {
			Log.error("Invalid profile String: " + profileString);
			profile = null;
		} catch (NumberFormatException nfe) {
			Log.error("Invalid profile String: " + profileString);
			profile = null;
		}
		catch (Exception e) {
			Log.error("Invalid profile String: " + profileString);
			profile = null;
		}
		return profile;
	}

	@Override
	public String toExportableString() {
		StringBuilder sb = new StringBuilder();

		// Produces id, name, preparation, sitting and count, then one token per bell. For example,
		// id 3, name "a,b" and no bells gives "3,a_COMMA_b,<prep>,<sitting>,0".
		sb.append(id).append(",");
		sb.append(escapeCommas(name)).append(",");
		sb.append(preparationTime.prepare()).append(",");
		sb.append(sittingTime.prepare()).append(",");
		sb.append(intervalBellList.size()).append(",");
		for (Interval interval : intervalBellList) {
			sb.append(interval.prepare()).append(",");
		}
		// Every field is followed by a comma, so removing the last character drops only the
		// trailing one; the count is always written, so the builder is never empty here.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	private String unescapeCommas(String text) {
		// replaceAll takes a regular expression, but neither the comma nor the replacement token
		// contains special characters, so both are matched literally.
		return text.replaceAll(COMMA_REPLACEMENT, ",");
	}

	private String escapeCommas(String text) {
		return text.replaceAll(",", COMMA_REPLACEMENT);
	}
}
