/*
 * Runs a ContextGenerator against a store without storage, with one collector for the types load
 * and later. It checks the origin and UTF-8 byte size of five events, and that cancel leaves only
 * the first pending event delivered.
 */
package com.brirotra.osami.context.gen;

import com.brirotra.osami.EventCollector;
import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.contextstore.ContextStore;
import com.brirotra.osami.contextstore.ContextStoreBuilder;
import com.brirotra.osami.contextstore.storage.impl.NullStorage;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.*;

public class ContextGeneratorTest {

	private final ContextStore store = new ContextStoreBuilder().storeID("gen").storage(new NullStorage()).build();
	private final EventCollector handler = new EventCollector("load", "later");

	@Test
	public void generatesCountEventsOfThePayloadSize() throws Exception {
		store.registerHandler(handler);
		new ContextGenerator(store).generate("generator", "load", 1000, 5, 10);
		// await fails the test if fewer than five load events arrive within 10 seconds.
		for (ContextEvent e : handler.await("load", 5)) {
			assertEquals("generator", e.getOriginID());
			assertEquals(1000, ((String) e.getData()).getBytes(StandardCharsets.UTF_8).length);
		}
	}

	@Test
	public void cancelStopsWhatIsPending() throws Exception {
		store.registerHandler(handler);
		ContextGenerator generator = new ContextGenerator(store);
		generator.generate("generator", "later", 10, 3, 400);
		handler.await("later", 1);
		generator.cancel();
		// Any further later event that arrives during the 900 ms pause raises the count above one.
		Thread.sleep(900);
		assertEquals(1, handler.ofType("later").size());
	}
}
