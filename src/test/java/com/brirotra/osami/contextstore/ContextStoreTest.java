/*
 * Tests how ContextStore dispatches events. Each test builds a store with the ID "here" over
 * NullStorage and registers the collector "all" for every type, so tests can wait on it to know an
 * event has been dispatched. Handlers are registered with explicit type lists, or without one, in
 * which case they receive the type the collector was built with. Serialized handlers receive
 * String arrays instead of objects. Tests wait for expected counts and then pause briefly before
 * asserting exact totals, so late extra deliveries would be caught. The last test swaps in a Derby
 * database to check how events from another store are delivered and stored.
 */
package com.brirotra.osami.contextstore;

import com.brirotra.osami.EventCollector;
import com.brirotra.osami.Reading;
import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextStore;
import com.brirotra.osami.contextstore.serialization.json.JSONSerializer;
import com.brirotra.osami.contextstore.storage.ISerializedContextStorage;
import com.brirotra.osami.contextstore.storage.impl.NullStorage;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import static com.brirotra.osami.EventCollector.until;
import static org.junit.Assert.*;

public class ContextStoreTest {

	private ContextStore store;
	/**
	 * Shared by all tests as a witness: once "all" has seen an event, a handler that should not
	 * get it has had its chance.
	 */
	private final EventCollector all = new EventCollector();

	@Before
	public void setUp() {
		// NullStorage keeps nothing, so the first test expects both query forms to come back
		// empty.
		store = new ContextStoreBuilder().storeID("here").storage(new NullStorage()).build();
		store.registerHandler(all, new String[] { IContextStore.TYPE_ALL });
	}

	/**
	 * Reduces events to their payloads so they can be compared with List.of values.
	 */
	private static List<Object> data(List<ContextEvent> events) {
		return events.stream().map(ContextEvent::getData).collect(Collectors.toList());
	}

	@Test
	public void handlersGetExactlyTheEventsOfTheirTypesAndNullStorageKeepsNone() throws Exception {
		EventCollector typed = new EventCollector();
		EventCollector byDefault = new EventCollector("c");
		EventCollector.Serialized serialized = new EventCollector.Serialized();
		store.registerHandler(typed, new String[] { "a" });
		// No type array is passed, so this collector relies on the type "c" it was built with, and
		// it is expected to receive only that type.
		store.registerHandler(byDefault);
		store.registerHandler(serialized, new String[] { "a" });
		// Registering a handler gives it a reference to this store.
		assertSame(store, typed.store);

		Reading reading = new Reading("C", 21.5);
		store.newContextEvent("origin", "a", reading, new Date());
		store.newContextEvent(new ContextEvent("text", "origin", new Date(), "c"));

		ContextEvent a = typed.await("a", 1).get(0);
		assertSame(reading, a.getData());
		assertEquals("origin", a.getOriginID());
		assertEquals("here", a.getContextStoreOriginID());
		// The serialized handler receives the serializer's array form of the reading rather than
		// the object, so it is compared with a fresh JSONSerializer's output.
		assertArrayEquals(new JSONSerializer().serialize(reading), (String[]) serialized.await("a", 1).get(0).getData());
		assertEquals("text", byDefault.await("c", 1).get(0).getData());
		all.await("c", 1);
		// Each type's first event announces it once as TYPE_REGISTERED, with the type name as
		// data. Both "a" and "c" are new, so two announcements arrive, and their order is not
		// asserted.
		assertTrue(data(all.await(IContextStore.TYPE_REGISTERED, 2)).containsAll(List.of("a", "c")));

		// The pause lets any duplicate delivery arrive before the exact counts below are checked.
		Thread.sleep(200);
		assertEquals(1, typed.events.size());
		assertEquals(1, byDefault.events.size());
		assertEquals(1, serialized.events.size());
		assertEquals(0, store.query("SELECT * FROM contextstore").length);
		assertFalse(store.queryLazy("SELECT * FROM contextstore").iterator().hasNext());
	}

	@Test
	public void handlersAreSwitchedPerTypeDeactivatedAndDeregistered() throws Exception {
		EventCollector handler = new EventCollector();
		store.registerHandlerForContextType(handler, "x");
		store.newContextEvent("o", "x", "1", new Date());
		handler.await("x", 1);
		// After its only type is removed, the handler reports an empty type list.
		store.deregisterHandlerForContextType(handler, "x");
		assertArrayEquals(new String[0], store.getHandlersRegisteredContextTypes(handler));
		store.newContextEvent("o", "x", "2", new Date());
		// Waiting for the second "x" on "all" shows it was dispatched while the handler was
		// deregistered from "x".
		all.await("x", 2);

		store.registerHandlerForContextType(handler, "x");
		// Deactivation keeps the registration but stops delivery, so "3" is skipped and "4"
		// arrives once the handler is reactivated.
		store.deactivateEventsForHandler(handler);
		store.newContextEvent("o", "x", "3", new Date());
		all.await("x", 3);
		store.activateEventsForHandler(handler);
		store.newContextEvent("o", "x", "4", new Date());
		handler.await("x", 2);

		store.deregisterHandler(handler);
		store.newContextEvent("o", "x", "5", new Date());
		all.await("x", 5);
		Thread.sleep(200);
		// Only "1" and "4" arrive: "2" falls in the deregistered window, "3" in the deactivated
		// one, and "5" comes after full deregistration.
		assertEquals(List.of("1", "4"), data(handler.events));
	}

	@Test
	public void typeChangesAreAnnouncedAndOnlyPersistedEventsGetAnID() throws Exception {
		EventCollector.Serialized serialized = new EventCollector.Serialized("y");
		store.registerHandler(serialized);
		// The trailing false makes this event the one expected to carry no ID.
		store.newContextEvent("o", "y", "fleeting", new Date(), false);
		store.newContextEvent("o", "y", "kept", new Date());

		List<ContextEvent> y = all.await("y", 2);
		for (ContextEvent e : y) {
			// An event has an ID exactly when its data is "kept", that is, when it was persisted.
			assertEquals(e.getData().equals("kept"), e.getID() != null);
		}
		// Only one of the two "y" events reaches the serialized handler, and the later count after
		// a pause confirms no second one follows.
		assertEquals(1, serialized.await("y", 1).size());
		assertEquals(List.of("y"), data(all.await(IContextStore.TYPE_REGISTERED, 1)));
		assertTrue(store.isRegisteredContextType("y"));

		// Deregistering the type is announced as TYPE_DEREGISTERED, with the name as data.
		store.deregisterContextType("y");
		assertEquals(List.of("y"), data(all.await(IContextStore.TYPE_DEREGISTERED, 1)));
		assertFalse(store.isRegisteredContextType("y"));
		Thread.sleep(200);
		assertEquals(1, serialized.events.size());
	}

	@Test
	public void eventsOfAnotherStoreReachBothKindsOfHandlersAndAreStoredWithItsID() throws Exception {
		Properties props = new Properties();
		props.setProperty("storage.jdbc.url", "jdbc:derby:target/db-receiver;create=true");
		props.setProperty("storage.jdbc.autodrop", "true");
		// No storage is given, so the builder works from the properties, and the test casts the
		// result to ISerializedContextStorage.
		ContextStore store = new ContextStoreBuilder(props).storeID("here").build();
		EventCollector objects = new EventCollector("remote");
		EventCollector.Serialized serialized = new EventCollector.Serialized("remote");
		store.registerHandler(objects);
		store.registerHandler(serialized);

		String[] good = new JSONSerializer().serialize(new Reading("%", 80));
		// The class name cannot be loaded, so only the serialized handler and the storage receive
		// this event. The object handler gets just the good one, as the final count checks.
		String[] bad = { "no.such.Type", "{}" };
		// The trailing "there" is the origin store's ID, which received and stored events keep
		// instead of "here".
		store.newContextEvent("sensor", "remote", good, new Date(), "there");
		store.newContextEvent("sensor", "remote", bad, new Date(), "there");

		ContextEvent received = objects.await("remote", 1).get(0);
		assertEquals(new Reading("%", 80), received.getData());
		assertEquals("there", received.getContextStoreOriginID());
		assertTrue(data(serialized.await("remote", 2)).containsAll(List.of(good, bad)));

		ISerializedContextStorage storage = (ISerializedContextStorage) store.getStorage();
		// Polls until both rows are stored. Ordering by ID puts the bad event, inserted second, at
		// index 1.
		ContextEvent[] stored = until(() -> storage.query(false, "SELECT * FROM contextstore ORDER BY id"),
				r -> r.length == 2);
		// The unloadable event is kept in its raw serialized form.
		assertArrayEquals(bad, (String[]) stored[1].getData());
		for (ContextEvent e : stored) {
			assertEquals("there", e.getContextStoreOriginID());
		}
		assertEquals(1, objects.events.size());
	}
}
