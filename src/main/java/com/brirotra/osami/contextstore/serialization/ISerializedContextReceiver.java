package com.brirotra.osami.contextstore.serialization;

import com.brirotra.osami.api.context.IContextStore;

import java.util.Date;

/**
 * A context store that accepts not only natively serializable context events
 * from a producer, but also non-serializable data that is serialized by the
 * receiver with a registered serialization handler.
 * 
 */
public interface ISerializedContextReceiver extends IContextStore {
	
	/**
	 * Creates a new context event but serializes it first in case the data
	 * object is serializable.
	 * Like newContextEvent(originID, type, data, timestamp, contextStorageOriginID, 
	 * store) except that you set store with a boolean value.
	 * 
	 * @param originID
	 * 		the origin ID that the receiver should set for the created context event
	 * @param type
	 * 		the type that data belongs to
	 * @param data
	 * 		the actual data payload of the context event
	 * @param timestamp
	 * 		a timestamp supplied by the producer for the created context event
	 * 		(typically in the producing context of the data)
	 * @param contextStorageOriginID
	 * 		the origin ID of the context storage the producer should receive
	 * 		statements from to acknowledge storage of context events; use
	 * 		{@link IContextStorage#ALL_STORAGES} no acknowledgment is wanted.
	 * 
	 * @throws IllegalArgumentException
	 * 		if originID, type, data or timestamp is <code>null</code> (but not if 
	 * 		contextStorageOriginID is <code>null</code>)
	 */
	public void newContextEvent(
		String originID, 
		String type, 
		String[] data, 
		Date timestamp,
		String contextStorageOriginID);
	
	/**
	 * Creates a new context event but serializes it first in case the data
	 * object is serializable.
	 * 
	 * @param originID
	 * 		the origin ID that the receiver should set for the created context event
	 * @param type
	 * 		the type that data belongs to
	 * @param data
	 * 		the actual data payload of the context event
	 * @param timestamp
	 * 		a timestamp supplied by the producer for the created context event
	 * 		(typically in the producing context of the data)
	 * @param contextStorageOriginID
	 * 		the origin ID of the context storage the producer should receive
	 * 		statements from to acknowledge storage of context events; use
	 * 		{@link IContextStorage#ALL_STORAGES} no acknowledgment is wanted.
	 * @param store
	 * 		<code>true</code> forces to store the context event synchronous
	 * 		and forces to brodcast the context event only after storage of the
	 * 		context event, <code>false</code> is a shortcut for
	 * 		newContextEvent(originID, type, data, timestamp, contextStorageOriginID)
	 * 
	 * @throws IllegalArgumentException
	 * 		if originID, type, data or timestamp is <code>null</code> (but not if 
	 * 		contextStorageOriginID or data is <code>null</code>)
	 */
	public void newContextEvent(
		String originID, 
		String type, 
		String[] data, 
		Date timestamp,
		String contextStorageOriginID,
		boolean store);
	
}
