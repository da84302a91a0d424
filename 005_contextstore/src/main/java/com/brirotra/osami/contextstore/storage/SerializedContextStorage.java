package com.brirotra.osami.contextstore.storage;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.contextstore.serialization.ISerializationHandler;

import java.util.List;

/**
 * <p>Base class for different storage implementations that use serialization. 
 * <b>Important:</b> This class doesn't handle instantiating the ISerializationHandler utility,
 * <i>that should be done by each implementation</i>. Furthermore the IContextSegmenter stored 
 * in each ContextEvent will be removed prior to serialization (if a ISerializationHandler is set).</p>
 * 
 */
public abstract class SerializedContextStorage implements ISerializedContextStorage{
	/**
	 * Utility to be used for serialization of ContextSegment selectors (if any) within each
	 * ContextEvent to be stored. If null no segmentation information (if any) will be serialized.
	 */
	protected ISerializationHandler serializer;

	
	@Override
	public void setSerializer(ISerializationHandler serializer) {
		this.serializer = serializer;		
	}

	/**
	 * Convenience overloads always pass serialize = true, so a set serializer is used by default.
	 */
	public void store(ContextEvent context) {
		this.store(true, context);
	}

	public ContextEvent load(Long contextId) {
		return this.load(true, contextId);
	}

	public ContextEvent[] load(List<Long> contextIds) {
		return this.load(true, contextIds);
	}

	/**
	 * Implementations may throw UnsupportedOperationException when lazy loading cannot be served.
	 */
	public Iterable<ContextEvent> loadLazy(final List<Long> contextIds) throws UnsupportedOperationException {
		return this.loadLazy(true, contextIds);
	}

	@Override
	public ContextEvent[] query(String query, Object... params) {
		return this.query(true, query, params);
	}

	@Override
	public Iterable<ContextEvent> queryLazy(String query, Object... params)
			throws UnsupportedOperationException {
		return this.queryLazy(true, query, params);
	}
	
}
