package com.brirotra.osami.api.time;

import java.util.Date;

/**
 * Context event carrying the announcement to where/when an alarm has been created/destroyed
 *
 */
public class AlarmAnnouncement {
	
	private String alarmContextType;
	
	private boolean added;
	
	private long timestamp;

	/**
	 * No-argument constructor with package access; the fields stay null, false and 0 until the
	 * setters fill them.
	 */
	AlarmAnnouncement() { }

	
	public AlarmAnnouncement(String alarmContextType, boolean added, long timestamp) {
		this.alarmContextType = alarmContextType;
		this.added = added;
		this.timestamp = timestamp;
	}


	/**
	 * @return Return the alarm context type
	 */
	public String getAlarmContextType() {
		return alarmContextType;
	}

	/**
	 * @return Return the alarm time
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return TRUE if this alarm was added, FALSE if it was destroyed
	 */
	public boolean isAdded() {
		return added;
	}
 
	/**
	 * @param added The new "set" value
	 */
	public void setAdded(boolean added) {
		this.added = added;
	}

	/**
	 * @param alarmContextType The new alarm context type
	 */
	public void setAlarmContextType(String alarmContextType) {
		this.alarmContextType = alarmContextType;
	}

	/**
	 * @param timestamp The new alarm time
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * @return The human-readable textual representation of this alarm
	 */
	@Override
	public String toString() {
		if(isAdded()) {
			// The timestamp is milliseconds since the epoch and is only shown for added alarms; a
			// deleted one is announced with timestamp 0.
			return String.format("Added alarm \"%s\" at \"%s\"", getAlarmContextType(), new Date(getTimestamp()));
		} else {
			return String.format("Deleted alarm \"%s\"", getAlarmContextType());
		}
	}
	


}
