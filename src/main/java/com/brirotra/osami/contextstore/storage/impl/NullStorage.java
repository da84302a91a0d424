/*
 * Implements the serialized context storage by keeping nothing. Store, delete and setSerializer
 * calls have no effect, and single loads return null. Array loads and queries return empty arrays,
 * lazy variants return empty iterables, and retrieveLastID reports 0.
 */
package com.brirotra.osami.contextstore.storage.impl;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.contextstore.serialization.ISerializationHandler;
import com.brirotra.osami.contextstore.storage.ISerializedContextStorage;

import java.util.Collections;
import java.util.List;

public class NullStorage implements ISerializedContextStorage{

	@Override
	public ContextEvent load(Long contextId) {
		// Returns null for any id, so callers must handle a missing event.
		return null;
	}

	@Override
	public ContextEvent[] load(List<Long> contextIds) {
		// Returns a new empty array on each call, whatever the ids or query.
		return new ContextEvent[]{};
	}

	@Override
	public ContextEvent[] query(String query, Object... params) {
		return new ContextEvent[]{};
	}

	@Override
	public void store(ContextEvent context) {
	}

	@Override
	public void delete(Long contextId) {
	}

	@Override
	public void delete(List<Long> contextIds) {
	}

	@Override
	public void delete(String query, Object... params) {
	}

	@Override
	public ContextEvent load(boolean deserialize, Long contextId) {
		return null;
	}

	@Override
	public ContextEvent[] load(boolean deserialize, List<Long> contextIds) {
		return new ContextEvent[]{};
	}

	@Override
	public ContextEvent[] query(boolean deserialize, String query,
			Object... params) {
		return new ContextEvent[]{};
	}

	@Override
	public void store(boolean serialize, ContextEvent context) {
	}

	@Override
	public void setSerializer(ISerializationHandler serializer) {
	}

	@Override
	public Long retrieveLastID() {
		// Returns 0 because no event is ever stored, so no id is ever assigned.
		return 0L;
	}

	@Override
	public Iterable<ContextEvent> loadLazy(List<Long> contextIds)
			throws UnsupportedOperationException {
		// The shared empty list yields no events when iterated.
		return Collections.emptyList();
	}

	@Override
	public Iterable<ContextEvent> queryLazy(String query, Object... params) {
		return Collections.emptyList();
	}

	@Override
	public Iterable<ContextEvent> loadLazy(boolean deserialize,
			List<Long> contextIds) {
		return Collections.emptyList();
	}

	@Override
	public Iterable<ContextEvent> queryLazy(boolean deserialize, String query,
			Object... params) {
	 return Collections.emptyList();
	}

}
