package com.brirotra.osami.api.time;

/**
 * Interface to the Heartbeat Service. Use this interface in order add and destroy recurring asynchronous
 * context events. In particular the result of the successful add of a context event is its context type
 * the OSAMi middleware will produce asynchronously on a regular basis.
 * 
 * Changing heartbeat elements is not supported. Just delete and create a fresh one.<br>
 * <br>
 * Heartbeat clocks must be greater than 10ms.
 *
 */
public interface ITimeManagerHeartbeat {
	
	/**
	 * Special type prefix used by heartbeat event producers
	 */
	public static final String TYPE_HEARTBEAT = "HEARTBEAT";

	/**
	 * Special origin assigned to all heartbeat announcements and events
	 */
	public static final String ORIGIN_HEARTBEAT = "COM/SAG/OSAMI/TIME/" + TYPE_HEARTBEAT;

	
	/**
	 * Add a new heartbeat which will create repeating context events of the returned type
	 * @param reltime The period between events in ms
	 * @return The context type (Heartbeat ID) which will be set in events of this type. Listen for it if you want to react on these events. Use it if you want to destroy this event type using destroyHeartbeat. 
	 */
	public String addHeartbeat(long reltime);
	
	/**
	 * Destroy an already created heartbeat given its context type
	 * @param heartbeatContextType
	 * @return TRUE if the heartbeats existed and was successfully destroyed
	 */
	public boolean destroyHeartbeat(String heartbeatContextType);
	
}
