package com.brirotra.osami.api.time;

/**
 * Context event carrying the announcement to where/when a heartbeat has been created/destroyed
 *
 */
public class HeartbeatAnnouncement {
	
	private String heartbeatContextType;
	
	private boolean added;
	
	private long clock;

	/**
	 * No-argument constructor with package access; the fields stay null, false and 0 until the
	 * setters fill them.
	 */
	HeartbeatAnnouncement() { }

	
	/**
	 * @param contextType The heartbeat context type
	 * @param added TRUE if added, FALSE if destroyed
	 * @param clock The heartbeat clock
	 */
	public HeartbeatAnnouncement(String contextType, boolean added, long clock) {
		this.heartbeatContextType = contextType;
		this.added = added;
		this.clock = clock;
	}


	/**
	 * @return Returns the heartbeat clock
	 */
	public long getClock() {
		return clock;
	}

	/**
	 * @return Returns the heartbeat context type
	 */
	public String getHeartbeatContextType() {
		return heartbeatContextType;
	}
 
	/**
	 * @return TRUE if this heartbeat was added, FALSE if it was destroyed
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
	 * @param clock The new clock of this heartbeat
	 */
	public void setClock(long clock) {
		this.clock = clock;
	}

	/**
	 * @param heartbeatContextType The new heartbeat context type
	 */
	public void setHeartbeatContextType(String heartbeatContextType) {
		this.heartbeatContextType = heartbeatContextType;
	}

	/**
	 * @return The human-readable textual representation of this heartbeat
	 */
	@Override
	public String toString() {
		if(isAdded()) {
			// The clock is the period in ms, not a point in time; a destroyed heartbeat is
			// announced with clock 0, so the deleted form leaves it out.
			return String.format("Added heartbeat \"%s\" every %d ms", getHeartbeatContextType(), 
					getClock());
		} else {
			return String.format("Deleted heartbeat \"%s\"", getHeartbeatContextType());
		}
	}
	


}
