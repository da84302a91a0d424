package com.brirotra.osami;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.api.context.IContextStore;
import com.brirotra.osami.contextstore.serialization.ISerializedContextHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.junit.Assert.fail;

/** A handler that keeps what the store hands it, for tests to wait on. */
public class EventCollector implements IContextHandler {

	/**
	 * Written under this collector's lock. Tests read it directly only after a pause, once
	 * delivery has settled.
	 */
	public final List<ContextEvent> events = new ArrayList<>();
	public volatile IContextStore store;
	private final String[] defaultTypes;

	public EventCollector(String... defaultTypes) {
		this.defaultTypes = defaultTypes;
	}

	@Override
	public synchronized void handleContextEvent(ContextEvent contextEvent) {
		events.add(contextEvent);
		// Wakes await, which waits on this same monitor.
		notifyAll();
	}

	@Override
	public void setContextStore(IContextStore contextStore) {
		store = contextStore;
	}

	@Override
	public String[] getDefaultContextTypes() {
		return defaultTypes;
	}

	public synchronized List<ContextEvent> ofType(String type) {
		return events.stream().filter(e -> e.getType().equals(type)).collect(Collectors.toList());
	}

	/** Waits up to ten seconds until count events of that type are here, and returns them. */
	public synchronized List<ContextEvent> await(String type, int count) throws InterruptedException {
		return await(type, count, 10000);
	}

	/**
	 * wait(left) releases the lock so handleContextEvent can add events. The loop re-checks
	 * because wait can return early. fail throws, so the loop never outlives the deadline.
	 */
	public synchronized List<ContextEvent> await(String type, int count, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (ofType(type).size() < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				fail("waited for " + count + " events of type " + type + ", got " + ofType(type).size());
			}
			wait(left);
		}
		return ofType(type);
	}

	/** Waits until the condition holds, for state that no event announces (storing, say). */
	public static <T> T until(Callable<T> value, Predicate<T> done) throws Exception {
		// Polls every 20 ms for about ten seconds and fails with the last value seen. The value is
		// read at least once, even if it already satisfies done.
		long end = System.currentTimeMillis() + 10000;
		T v = value.call();
		while (!done.test(v)) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met, last value: " + v);
			}
			Thread.sleep(20);
			v = value.call();
		}
		return v;
	}

	/** The same, as the store hands events to serialized handlers. */
	public static class Serialized extends EventCollector implements ISerializedContextHandler {
		public Serialized(String... defaultTypes) {
			super(defaultTypes);
		}
	}
}
