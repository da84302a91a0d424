/*
 * Runs one storage test against four JDBC databases: Derby and SQLite files under target, and
 * PostgreSQL and MySQL servers whose URLs come from system properties. Each run opens a
 * ContextStore from builder properties, writes events, and polls with until until queries return
 * the expected rows. It then loads events singly, by list and lazily, and deletes them by ID, ID
 * list and DELETE statement. It also checks that deleting an ID not yet used removes the event
 * later given that ID, and that a store reopened without autodrop continues numbering after the
 * highest stored ID.
 */
package com.brirotra.osami.contextstore.storage.impl;

import com.brirotra.osami.Reading;
import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.contextstore.ContextStore;
import com.brirotra.osami.contextstore.ContextStoreBuilder;
import com.brirotra.osami.contextstore.storage.ISerializedContextStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import static com.brirotra.osami.EventCollector.until;
import static org.junit.Assert.*;

/**
 * One body for every database; the dialect comes from the URL. The servers' URLs are settings:
 * -Djdbc.test.postgresql and -Djdbc.test.mysql, which ./test.sh sets.
 */
@RunWith(Parameterized.class)
public class JDBCStorageTest {

	private static final String OF_TYPE = "SELECT * FROM contextstore WHERE type = ?";

	@Parameters(name = "{0}")
	public static List<Object[]> databases() {
		List<Object[]> databases = new ArrayList<>();
		databases.add(new Object[] { "derby", "jdbc:derby:target/db-jdbc;create=true" });
		databases.add(new Object[] { "sqlite", "jdbc:sqlite:target/jdbc.db" });
		for (String server : new String[] { "postgresql", "mysql" }) {
			// A missing property gives a null URL, and open then fails with a message naming the
			// property instead of skipping the run.
			databases.add(new Object[] { server, System.getProperty("jdbc.test." + server) });
		}
		return databases;
	}

	@Parameter(0)
	public String database;
	@Parameter(1)
	public String url;

	/**
	 * The first open passes true. The reopen passes false and then expects to find the earlier
	 * rows' highest ID.
	 */
	private ContextStore open(boolean autodrop) {
		assertNotNull("-Djdbc.test." + database + " names the test database; ./test.sh sets it", url);
		Properties props = new Properties();
		props.setProperty(JDBCStorage.CONFIG_URL, url);
		props.setProperty(JDBCStorage.CONFIG_AUTODROP, String.valueOf(autodrop));
		return new ContextStoreBuilder(props).storeID("jdbc").build();
	}

	private static ContextEvent[] stored(ContextStore store, String type, int count) throws Exception {
		// Retries the query until exactly count rows come back, then sorts them by ID.
		ContextEvent[] events = until(() -> store.query(OF_TYPE, type), r -> r.length == count);
		Arrays.sort(events, Comparator.comparing(ContextEvent::getID));
		return events;
	}

	private static List<ContextEvent> list(Iterable<ContextEvent> events) {
		List<ContextEvent> list = new ArrayList<>();
		events.forEach(list::add);
		return list;
	}

	@Test
	public void storesQueriesLoadsAndDeletesEventsAndGoesOnFromTheHighestID() throws Exception {
		ContextStore store = open(true);
		ISerializedContextStorage storage = (ISerializedContextStorage) store.getStorage();
		Date time = new Date();
		store.newContextEvent("o1", "t1", new Reading("C", 21.5), time);
		store.newContextEvent("o2", "t1", new Reading("C", 22.5), time);
		store.newContextEvent("o3", "t2", "text", time);

		ContextEvent[] t1 = stored(store, "t1", 2);
		assertEquals(new Reading("C", 21.5), t1[0].getData());
		assertEquals("o1", t1[0].getOriginID());
		assertEquals("t1", t1[0].getType());
		assertEquals("jdbc", t1[0].getContextStoreOriginID());
		// Timestamps are compared within 1000 ms rather than exactly.
		assertEquals(time.getTime(), t1[0].getTimestamp().getTime(), 1000);
		assertEquals(2, list(store.queryLazy(OF_TYPE, "t1")).size());
		long first = t1[0].getID(), second = t1[1].getID(), third = stored(store, "t2", 1)[0].getID();

		assertEquals("text", storage.load(third).getData());
		assertEquals(2, storage.load(Arrays.asList(first, second)).length);
		assertEquals(2, list(storage.loadLazy(Arrays.asList(first, third))).size());

		storage.delete(first);
		// After deletion, load returns null here rather than throwing.
		assertNull(storage.load(first));
		storage.delete(Arrays.asList(second));
		assertNull(storage.load(second));
		storage.delete("DELETE FROM contextstore WHERE type = ?", "t2");
		assertNull(storage.load(third));
		try {
			// A statement that is not DELETE FROM raises IllegalArgumentException.
			storage.delete("SELECT * FROM contextstore");
			fail("only DELETE FROM is taken");
		} catch (IllegalArgumentException expected) {
		}

		// a delete that arrives before its insert holds
		storage.delete(third + 1);
		// This event receives ID third + 1, which was already deleted, so it must not be found.
		store.newContextEvent("o", "t3", "gone", time);
		store.newContextEvent("o", "t4", "kept", time);
		// Waiting for the later "t4" event ensures the "t3" insert has been handled before its
		// absence is checked.
		stored(store, "t4", 1);
		assertEquals(0, store.query(OF_TYPE, "t3").length);

		ContextStore reopened = open(false);
		// third + 2 is the "t4" event's ID, the highest stored.
		assertEquals(third + 2, (long) ((ISerializedContextStorage) reopened.getStorage()).retrieveLastID());
		reopened.newContextEvent("o", "t5", "next", time);
		assertEquals(third + 3, (long) stored(reopened, "t5", 1)[0].getID());
	}
}
