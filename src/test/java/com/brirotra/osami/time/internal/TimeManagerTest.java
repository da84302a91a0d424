/*
 * Tests the alarm and heartbeat services against a store over NullStorage, with a collector
 * registered for all types. Each service is registered as a handler and hands out context types.
 * An alarm fires one event of its type, and a heartbeat fires repeatedly until destroyed.
 * Additions and removals are announced as AlarmAnnouncement or HeartbeatAnnouncement events, and
 * refused requests return "-1" instead of a type.
 */
package com.brirotra.osami.time.internal;

import com.brirotra.osami.EventCollector;
import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextStore;
import com.brirotra.osami.api.time.AlarmAnnouncement;
import com.brirotra.osami.api.time.HeartbeatAnnouncement;
import com.brirotra.osami.api.time.ITimeManagerAlarm;
import com.brirotra.osami.api.time.ITimeManagerHeartbeat;
import com.brirotra.osami.contextstore.ContextStore;
import com.brirotra.osami.contextstore.ContextStoreBuilder;
import com.brirotra.osami.contextstore.storage.impl.NullStorage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class TimeManagerTest {

	private ContextStore store;
	private final EventCollector all = new EventCollector();

	@Before
	public void setUp() {
		store = new ContextStoreBuilder().storeID("time").storage(new NullStorage()).build();
		store.registerHandler(all, new String[] { IContextStore.TYPE_ALL });
	}

	@Test
	public void anAlarmGivesOneEventOfItsTypeAndIsAnnounced() throws Exception {
		TimeManagerAlarmService alarms = new TimeManagerAlarmService();
		store.registerHandler(alarms);

		String type = alarms.addAlarmRel(600);
		ContextEvent event = all.await(type, 1).get(0);
		assertEquals(ITimeManagerAlarm.ORIGIN_ALARM + "/EVENT", event.getOriginID());
		AlarmAnnouncement added = (AlarmAnnouncement) all.await(ITimeManagerAlarm.TYPE_ALARM, 1).get(0).getData();
		assertEquals(type, added.getAlarmContextType());
		assertTrue(added.isAdded());
		// The announcement's timestamp is a long in milliseconds and matches the fired event's
		// time within 500.
		assertEquals(added.getTimestamp(), event.getTimestamp().getTime(), 500);

		// A zero delay and an absolute time in the past are both refused.
		assertEquals("-1", alarms.addAlarmRel(0));
		assertEquals("-1", alarms.addAlarmAbs(System.currentTimeMillis() - 1000));

		String doomed = alarms.addAlarmRel(800);
		// Destroying before the alarm fires succeeds. Three alarm announcements are then expected:
		// the first add, doomed's add, and doomed's removal.
		assertTrue(alarms.destroyAlarm(doomed));
		// handlers run on pool threads, so the two announcements of doomed may come in either order
		assertTrue(all.await(ITimeManagerAlarm.TYPE_ALARM, 3).stream().map(e -> (AlarmAnnouncement) e.getData())
				.anyMatch(a -> a.getAlarmContextType().equals(doomed) && !a.isAdded()));
		// A second destroy of the same type and a destroy of an unknown type both return false.
		assertFalse(alarms.destroyAlarm(doomed));
		assertFalse(alarms.destroyAlarm("nothing"));

		// After the wait, the first alarm has fired exactly once and the destroyed one never.
		Thread.sleep(1000);
		assertEquals(1, all.ofType(type).size());
		assertEquals(0, all.ofType(doomed).size());
	}

	@Test
	public void aHeartbeatRepeatsUntilDestroyed() throws Exception {
		TimeManagerHeartbeatService heartbeats = new TimeManagerHeartbeatService();
		store.registerHandler(heartbeats);

		// MIN_CLOCK itself is refused, while 50 is accepted.
		assertEquals("-1", heartbeats.addHeartbeat(TimeManagerHeartbeatService.MIN_CLOCK));
		String type = heartbeats.addHeartbeat(50);
		// Waiting for four beats shows the heartbeat repeats.
		all.await(type, 4);
		HeartbeatAnnouncement added = (HeartbeatAnnouncement) all.await(ITimeManagerHeartbeat.TYPE_HEARTBEAT, 1).get(0)
				.getData();
		assertEquals(50, added.getClock());

		assertTrue(heartbeats.destroyHeartbeat(type));
		List<ContextEvent> announcements = all.await(ITimeManagerHeartbeat.TYPE_HEARTBEAT, 2);
		// Here the removal is expected as the second announcement.
		assertFalse(((HeartbeatAnnouncement) announcements.get(1).getData()).isAdded());
		Thread.sleep(200);
		int beats = all.ofType(type).size();
		Thread.sleep(300);
		// The count taken after destruction must not grow over the next 300 ms.
		assertEquals(beats, all.ofType(type).size());
		assertFalse(heartbeats.destroyHeartbeat(type));
	}
}
