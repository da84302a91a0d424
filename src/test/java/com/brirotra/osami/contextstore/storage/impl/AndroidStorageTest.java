/*
 * Runs AndroidStorage under Robolectric with the application context. It is used both behind a
 * ContextStore and directly through ISerializedContextStorage. The first test stores three events
 * and reads them back by type query, lazily, and by single ID and ID list. It then deletes them by
 * ID, by ID list and by an ID-selecting query, and opens a second storage on the same context to
 * check that numbering continues after the highest remaining ID. The second test checks which
 * store and load calls raise IllegalArgumentException.
 */
package com.brirotra.osami.contextstore.storage.impl;

import android.content.Context;

import com.brirotra.osami.EventCollector;
import com.brirotra.osami.Reading;
import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.contextstore.ContextStore;
import com.brirotra.osami.contextstore.ContextStoreBuilder;
import com.brirotra.osami.contextstore.serialization.json.JSONSerializer;
import com.brirotra.osami.contextstore.storage.ISerializedContextStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AndroidStorageTest {

	/**
	 * The type is bound to the ? placeholder.
	 */
	private static final String OF_TYPE = "SELECT * FROM contextstore WHERE type = ?";

	private final Context context = RuntimeEnvironment.getApplication();

	private static ContextEvent[] query(ContextStore store, String type) {
		ContextEvent[] events = store.query(OF_TYPE, type);
		// Sorting by ID makes index 0 the first event stored, since the test expects IDs to rise
		// with each insert.
		Arrays.sort(events, Comparator.comparing(ContextEvent::getID));
		return events;
	}

	/**
	 * Lazy results are only Iterable, so they are drained into a list to be counted.
	 */
	private static int count(Iterable<ContextEvent> events) {
		List<ContextEvent> list = new ArrayList<>();
		events.forEach(list::add);
		return list.size();
	}

	@Test
	public void aStoreOnAndroidKeepsQueriesLoadsAndDeletesEventsAndGoesOnFromTheHighestID() throws Exception {
		ContextStore store = new ContextStoreBuilder().storeID("android").storage(new AndroidStorage(context)).build();
		ISerializedContextStorage storage = (ISerializedContextStorage) store.getStorage();
		// A fixed millisecond time is compared exactly below, so the round trip must keep
		// milliseconds.
		Date time = new Date(1700000000123L);
		store.newContextEvent("o1", "t1", new Reading("C", 21.5), time);
		store.newContextEvent("o2", "t1", new Reading("C", 22.5), time);
		store.newContextEvent("o3", "t2", "text", time);

		ContextEvent[] t1 = query(store, "t1");
		assertEquals(2, t1.length);
		assertEquals(new Reading("C", 21.5), t1[0].getData());
		assertEquals("o1", t1[0].getOriginID());
		assertEquals("t1", t1[0].getType());
		assertEquals("android", t1[0].getContextStoreOriginID());
		assertEquals(time, t1[0].getTimestamp());
		assertEquals(2, count(store.queryLazy(OF_TYPE, "t1")));
		long first = t1[0].getID(), second = t1[1].getID(), third = query(store, "t2")[0].getID();

		assertEquals("text", storage.load(third).getData());
		assertEquals(2, storage.load(Arrays.asList(first, second)).length);
		assertEquals(2, count(storage.loadLazy(Arrays.asList(first, third))));
		storage.delete(first);
		assertEquals(1, query(store, "t1").length);
		storage.delete(Arrays.asList(second));
		// A list of deleted IDs loads as an empty array, while a single unknown ID throws.
		assertEquals(0, storage.load(Arrays.asList(first, second)).length);

		AndroidStorage reopened = new AndroidStorage(context);
		// A fresh AndroidStorage on the same context sees the stored rows. First and second are
		// deleted, so third is the highest ID left.
		assertEquals(third, (long) reopened.retrieveLastID());
		ContextStore next = new ContextStoreBuilder().storeID("android").storage(reopened).build();
		next.newContextEvent("o", "t3", "next", time);
		assertEquals(third + 1, (long) query(next, "t3")[0].getID());
		// Here delete takes a query that selects IDs, whereas the JDBC test passes a DELETE FROM
		// statement.
		storage.delete("SELECT id FROM contextstore WHERE type = ?", "t2");
		EventCollector.until(() -> query(next, "t2").length, n -> n == 0);
	}

	@Test
	public void eventsWithoutIDOrDataAndUnknownIDsAreRefused() {
		AndroidStorage storage = new AndroidStorage(context);
		// Used without a ContextStore, the storage is given its serializer directly.
		storage.setSerializer(new JSONSerializer());
		// This constructor sets no ID, so the event is refused.
		assertThrows(IllegalArgumentException.class, () -> storage.store(new ContextEvent("data", "o", new Date(), "t")));
		// Here the ID is set but the data is null, which is also refused.
		assertThrows(IllegalArgumentException.class,
				() -> storage.store(new ContextEvent(1L, null, "o", new Date(), "t", "s")));
		assertThrows(IllegalArgumentException.class, () -> storage.load(99L));
	}
}
