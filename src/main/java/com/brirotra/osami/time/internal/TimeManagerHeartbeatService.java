/*
 * Service for recurring events. addHeartbeat checks the period, then creates a producer that takes
 * the next HEARTBEAT id and registers it, starts a fixed-rate timer and announces it.
 * destroyHeartbeat looks the id up in this service's producer map, cancels that producer and
 * announces its removal.
 */
package com.brirotra.osami.time.internal;

import com.brirotra.osami.api.time.HeartbeatAnnouncement;
import com.brirotra.osami.api.time.ITimeManagerHeartbeat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeManagerHeartbeatService extends AbstractTimeService implements ITimeManagerHeartbeat {
	
	/**
	 * Exclusive lower bound on the period in ms: a clock of 10 is rejected and 11 is accepted.
	 */
	public static final int MIN_CLOCK = 10;
	
    private Logger log = LoggerFactory.getLogger(this.getClass());
		
	/** 
	 * @see com.brirotra.osami.api.time.ITimeManagerHeartbeat#addHeartbeat(long)
	 */
	@Override
	public String addHeartbeat(long clock) {
		
		if(clock > MIN_CLOCK) {
			
			//Create the heartbeat context type
			EventProducer heartbeat = new EventProducer();
			
			log.info("New heartbeat with clock: "+clock + "; new registered context type: "+heartbeat.contextType);
			
			// This must run before announce, because it stores the clock as timespec. The first
			// event fires at once and then every clock ms; for example, a clock of 1000 gives
			// events at 0, 1000 and 2000 ms.
			heartbeat.scheduleRecurring(clock);
	
			//Announce that the heartbeat was created
			heartbeat.announce(ADDED);
			
			return heartbeat.contextType;
			
		} else {
			log.error("Heartbeat clock too low! Must be greater than "+MIN_CLOCK+"ms");
		}
		
		// A rejected period returns "-1" instead of a context type, and no producer is created.
		return "-1";
		
	}


	/** 
	 * @param desHeartbeatContextType 
	 * @see com.brirotra.osami.api.time.ITimeManagerHeartbeat#destroyHeartbeat(java.lang.String)
	 */
	@Override
	public boolean destroyHeartbeat(String desHeartbeatContextType) {

		EventProducer doomed = producers.get(desHeartbeatContextType);
		
		if(doomed != null) {
			
			log.info("Delete heartbeat with registered context type: "+desHeartbeatContextType);

			//Prematurely stop the timer
			doomed.cancel();
			
			//Announce the heartbeat's removal
			doomed.announce(DESTROYED);
			
			return true;
			
		} else {
			
			log.error("Unable to delete non-existing heartbeat with context type: "+desHeartbeatContextType);
			
			return false;
		}
	}

	@Override
	public boolean beep() {
		
		//Whauh, this is a heartbeat. No need beeping...
		return false;
		
	}

	@Override
	public String contextTypePrefix() {
		
		return TYPE_HEARTBEAT;
		
	}

	@Override
	public String origin() {
		
		return ORIGIN_HEARTBEAT;
		
	}


	/** 
	 * @param contextType 
	 * @param added 
	 * @param clock 
	 * @see com.brirotra.osami.time.internal.AbstractTimeService#announcementData(java.lang.String, boolean, long)
	 */
	@Override
	public Object announcementData(String contextType, boolean added, long clock) {

		// A removal announcement carries clock 0; for example, destroying a 1000 ms heartbeat
		// announces (HEARTBEAT1, false, 0).
		return new HeartbeatAnnouncement(contextType, added, (added ? clock : 0));
		
	}



}
