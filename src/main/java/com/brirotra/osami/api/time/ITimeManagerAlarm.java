package com.brirotra.osami.api.time;

/**
 * Interface to the Alarm Service. Use this interface in order add and destroy asynchronous context events. 
 * The result of the successful creation of an alarm event is its context type that the OSAMi middleware will produce
 * asynchronously whenever the assigned timeout is passed.<br>
 * <br>
 * An alarm has always only a single lifetime and does not produce more than a single event. Hence, once passed
 * its alarm event becomes de-registered and must be created a second time.
 *
 */
public interface ITimeManagerAlarm {
	
	/**
	 * Special type prefix used by alarm event producers
	 */
	public static final String TYPE_ALARM = "ALARM";
	
	/**
	 * Special origin assigned to all alarm announcements and events
	 */
	public static final String ORIGIN_ALARM = "COM/SAG/OSAMI/TIME/" + TYPE_ALARM;

	
	/**
	 * Add a new alarm which will create a single context event at the given absolute timeout
	 * @param abstime This timeout must be in the future
	 * @return The context type (Alarm ID) which will be set in events of that type. Use it if you want to destroy this event prematurely using destroyAlarm. 
	 */
	public String addAlarmAbs(long abstime);
	
	/**
	 * Add a new alarm which will create a single context event after the given relative timeout
	 * @param reltime The timeout in ms relative to now
	 * @return The context type (Alarm ID) which will be set in events of that type. Use it if you want to destroy this event prematurely using destroyAlarm. 
	 */
	public String addAlarmRel(long reltime);
	
	/**
	 * Destroy an already created alarm given its context type 
	 * @param alarmContextType
	 * @return TRUE if the alarm existed and was successfully destroyed
	 */
	public boolean destroyAlarm(String alarmContextType);	
	
}
