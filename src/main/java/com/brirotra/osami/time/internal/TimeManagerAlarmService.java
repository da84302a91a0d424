package com.brirotra.osami.time.internal;

import com.brirotra.osami.api.time.AlarmAnnouncement;
import com.brirotra.osami.api.time.ITimeManagerAlarm;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeManagerAlarmService extends AbstractTimeService implements ITimeManagerAlarm {
	

    private Logger log = LoggerFactory.getLogger(this.getClass());
	
	
	@Override
	public boolean beep() {
		
		return true;
		
	}

	@Override
	public String contextTypePrefix() {
		
		return TYPE_ALARM;
		
	}
	
	@Override
	public String origin() {
		
		return ORIGIN_ALARM;
		
	}
	
	/**
	 * Add a new ALARM to the system.
	 * @param abstime The absolute timespec of the ALARM. Must be in the future.
	 */
	@Override
	public String addAlarmAbs(long abstime) {
		
		//Only create the ALARM if the timecondition is still met...
		if(System.currentTimeMillis()+500 < abstime) {

			return createAlarm(new Date(abstime));
			
		} else {
			log.error("Alarm cannot be created. Alarm time must be in the future!");
		}
		
		//The future is not now
		return "-1";
		
	}

	/** 
	 * @param reltime 
	 * @see com.brirotra.osami.api.time.ITimeManagerAlarm#addAlarmRel(long)
	 */
	@Override
	public String addAlarmRel(long reltime) {

		//Exec in reltime from NOW
		return addAlarmAbs(System.currentTimeMillis()+reltime);
		
	}

	private String createAlarm(Date execDate) {
		
		EventProducer alarm = new EventProducer();

		log.info("New alarm at: "+execDate + "; new registered context type: "+alarm.contextType);

		//Set the timer...
		alarm.scheduleOnce(execDate);
		
		//Announce that the alarm was created
		alarm.announce(ADDED);

		return alarm.contextType;
		
	}



	@Override
	public boolean destroyAlarm(String desAlarmContextType) {
		
		// The lookup also finds heartbeats if both services shared one map; here each service has
		// its own map, so only alarms are found.
		EventProducer doomed = producers.get(desAlarmContextType);
		
		if(doomed != null) {
			
			log.info("Delete alarm with registered context type: "+desAlarmContextType);

			//Prematurely stop the timer
			doomed.cancel();
			
			//Announce the alarm's removal
			doomed.announce(DESTROYED);
			
			return true;
			
		} else {
			
			log.error("Unable to delete non-existing alarm with context type: "+desAlarmContextType);
			
			return false;
		}
		
		
	}


	/** 
	 * @param alarmContextType 
	 * @param added 
	 * @param timespec 
	 * @see com.brirotra.osami.time.internal.AbstractTimeService#announcementData(java.lang.String, boolean, long)
	 */
	@Override
	public Object announcementData(String alarmContextType, boolean added, long timespec) {

		// The alarm time is only sent with an added alarm; a destroy announcement carries 0.
		return new AlarmAnnouncement(alarmContextType, added, (added ? timespec : 0));
		
	}
	
	
	
	
}
