package com.brirotra.osami.contextstore.storage;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.contextstore.serialization.ISerializationHandler;

import java.util.List;

/**
 * A storage module enabling storage of non-serializable data with a user
 * defined serialization handler.
 * 
 */
public abstract class SerializedContextStorage implements ISerializedContextStorage {
	
	/** the serialization handler used by this class */
	protected ISerializationHandler serializer;
	
	/**
	 * Sets a custom serialization handler for the context store.
	 * Using a custom serialization handler will become useful if you have complex 
	 * data objects in your context events.
	 * @param serializer
	 * 		the custom serialization handler
	 */
	@Override
	public void setSerializer(ISerializationHandler serializer) {
		this.serializer = serializer;
	}
	
	@Override
	public void store(ContextEvent context) {
		// The single-argument forms all delegate with the flag set to true, so callers of the
		// plain interface always get the waiting behaviour.
		store(true, context);
	}
	
	@Override
	public ContextEvent load(Long contextID) {
	    return load(true, contextID);
	}
	
	@Override
	public ContextEvent[] load(List<Long> contextIDs) {
	    return load(true, contextIDs);
	}
	
	@Override
	public Iterable<ContextEvent> loadLazy(List<Long> contextIDs)
			throws UnsupportedOperationException {
	    return loadLazy(true, contextIDs);
	}
	
	@Override
	public ContextEvent[] query(String query, Object ... binds) {
	    return query(true, query, binds);
	}
	
	@Override
	public Iterable<ContextEvent> queryLazy(String query, Object ... binds)
			throws UnsupportedOperationException {
	    return queryLazy(true, query, binds);
	}
}
