/*
 * Holds one recorded sitting and converts it to and from a comma-separated export line of id,
 * start time, end time, configured length and actual length. Dates are written as epoch
 * milliseconds, with -1 standing for a missing date in both directions. The missing flag, the
 * chain date and the chain day length are kept only in memory and are left out of the exported
 * line.
 */
package com.quadelio.meditation.model;

import com.quadelio.meditation.service.ImportExportable;

import java.util.StringTokenizer;

import org.joda.time.DateTime;

public class Sitting implements ImportExportable<Sitting> {

	private long id;
	private DateTime startDate;
	private DateTime endDate;
	private long configuredLength;
	private long actualLength;
	private boolean isMissing = false;
	
	// Chain values are not part of the exported string
	private DateTime chainDate;
	private long chainDayLength;
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public DateTime getStartDate() {
		return startDate;
	}
	public void setStartDate(DateTime startDate) {
		this.startDate = startDate;
	}
	public DateTime getEndDate() {
		return endDate;
	}
	public void setEndDate(DateTime endDate) {
		this.endDate = endDate;
	}
	
	public DateTime getChainDate() {
		return chainDate;
	}
	
	public void setChainDate(DateTime chainDate) {
		this.chainDate = chainDate;
	}
	
	public long getConfiguredLength() {
		return configuredLength;
	}
	public void setConfiguredLength(long configuredLength) {
		this.configuredLength = configuredLength;
	}
	
	public long getActualLength() {
		return actualLength;
	}
	
	public void setActualLength(long actualLength) {
		this.actualLength = actualLength;
	}

	public long getChainDayLength() {
		return chainDayLength;
	}
	
	public boolean isMissing() {
		return isMissing;
	}
	
	public void setMissing(boolean isMissing) {
		this.isMissing = isMissing;
	}
	
	public void setChainDayLength(long chainDayLength) {
		this.chainDayLength = chainDayLength;
	}
	
	/**
	 * Writes -1 for a null date, which dateFromTime turns back into null.
	 */
	private static long getTime(DateTime dt) {
		return (dt == null ? -1 : dt.getMillis());
	}
	
	
	private static DateTime dateFromTime(String timeString) {
		// Trims the token before parsing, so spaces around the number are accepted; a non-numeric
		// value throws NumberFormatException.
		long timeInMillis = Long.parseLong(timeString.trim());
		return (timeInMillis == -1 ? null : new DateTime(timeInMillis));
	}
	
	@Override
	public Sitting fromExportableString(String sittingString) {
		// Builds a new Sitting rather than filling this one; fewer than five tokens gives null,
		// and tokens after the fifth are ignored.
		Sitting sitting = null;
		StringTokenizer tok = new StringTokenizer(sittingString, ",");
		if (tok.countTokens() >= 5) {
			sitting = new Sitting();
			sitting.setId(Long.parseLong(tok.nextToken().trim()));
			sitting.setStartDate(dateFromTime(tok.nextToken()));
			sitting.setEndDate(dateFromTime(tok.nextToken()));
			sitting.setConfiguredLength(Long.parseLong(tok.nextToken().trim()));
			sitting.setActualLength(Long.parseLong(tok.nextToken().trim()));
		}
		return sitting;
	}

	@Override
	public String toExportableString() {
		StringBuilder sb = new StringBuilder();
		// For id 7 started at 1000 ms, with no end date, configured length 600 and actual length
		// 540, this gives "7,1000,-1,600,540".
		sb.append(id).append(",");
		sb.append(getTime(startDate)).append(",");
		sb.append(getTime(endDate)).append(",");
		sb.append(configuredLength).append(",");
		sb.append(actualLength);
		return sb.toString();
	}
}
