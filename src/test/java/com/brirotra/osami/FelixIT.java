/*
 * One framework is started before the first test and stopped after the last, and every test shares
 * it along with the events list that its catch-all handler fills. Tests get services with service,
 * invoke them with call, and register dynamic proxies with register. Events arrive on the
 * framework's threads, so each check polls with until or await instead of reading a list once.
 * Events are reached only by class simple name and reflection, because their classes come from
 * bundle class loaders.
 */
package com.brirotra.osami;

import java.awt.Frame;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import static com.brirotra.osami.EventCollector.until;
import static com.brirotra.osami.contextstore.ui.ContextStoreUITest.find;
import static com.brirotra.osami.contextstore.ui.ContextStoreUITest.onEdt;
import static org.junit.Assert.*;

/**
 * The built bundles in an embedded Felix, started as conf/config.properties starts them. The test
 * uses the services as another bundle would: through the bundles' own classes, by reflection.
 */
public class FelixIT {

	private static Framework framework;
	private static BundleContext context;
	/** What a handler service of every type got, since before the store started. */
	private static final List<Object> events = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void startFelix() throws Exception {
		// The bundle list and auto-start settings come from the distribution's own file and are
		// copied into the map that newFramework takes. The bundle cache is moved under target.
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream("conf/config.properties")) {
			conf.load(in);
		}
		Map<String, String> config = new HashMap<>();
		conf.stringPropertyNames().forEach(key -> config.put(key, conf.getProperty(key)));
		config.put("org.osgi.framework.storage", "target/felix-it-cache");
		config.put("gosh.args", "--nointeractive");
		// These are set as system properties with the store's prefix before the framework starts.
		// They point storage at a Derby database under target with autodrop on.
		System.setProperty("com.brirotra.osami.contextstore.storage.jdbc.url", "jdbc:derby:target/db-felix;create=true");
		System.setProperty("com.brirotra.osami.contextstore.storage.jdbc.autodrop", "true");

		framework = new FrameworkFactory().newFramework(config);
		// init gives the framework a bundle context without starting any bundle. AutoProcessor can
		// then install the configured bundles and mark them for start, and the handler below is
		// registered before any of them runs. The bundles start when framework.start raises the
		// start level.
		framework.init();
		context = framework.getBundleContext();
		AutoProcessor.process(config, context);
		// The proxy answers getDefaultContextTypes with the wildcard type and passes every other
		// call to handle, which fills events.
		register("com.brirotra.osami.contextstore", "com.brirotra.osami.api.context.IContextHandler", null,
				(proxy, method, args) -> method.getName().equals("getDefaultContextTypes") ? new String[] { "*" }
						: handle(proxy, method, args, events));
		// The STARTED framework event releases the latch once the start level has been reached;
		// the test fails if that takes more than 60 seconds.
		CountDownLatch started = new CountDownLatch(1);
		context.addFrameworkListener(e -> {
			if (e.getType() == FrameworkEvent.STARTED) {
				started.countDown();
			}
		});
		framework.start();
		assertTrue(started.await(60, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void stopFelix() throws Exception {
		framework.stop();
		framework.waitForStop(20000);
	}

	/**
	 * A proxy also routes equals, hashCode and toString to its handler, so they are answered here
	 * by identity. The first argument of the three recorded methods goes into got, so one list can
	 * hold the store passed to setContextStore, context events and Event Admin events. Every other
	 * method returns null.
	 */
	private static Object handle(Object proxy, Method method, Object[] args, List<Object> got) {
		switch (method.getName()) {
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return "FelixIT handler";
		case "handleContextEvent":
		case "handleEvent":
		case "setContextStore":
			got.add(args[0]);
		}
		return null;
	}

	private static Bundle bundle(String symbolicName) {
		for (Bundle b : context.getBundles()) {
			if (b.getSymbolicName().equals(symbolicName)) {
				return b;
			}
		}
		throw new AssertionError("no bundle " + symbolicName);
	}

	/** Registers a service of an interface as the given bundle sees it. */
	private static Object register(String bundle, String type, Dictionary<String, ?> props, InvocationHandler h)
			throws Exception {
		// The interface is loaded through the named bundle so that the proxy implements the same
		// Class that bundle uses. A class of the same name from the test's class path would be a
		// different type to that bundle.
		Class<?> iface = bundle(bundle).loadClass(type);
		Object service = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, h);
		context.registerService(type, service, props);
		return service;
	}

	/** The test's class path holds the same classes, so it looks up services as reflection does. */
	private static Object service(String type) throws Exception {
		// getAllServiceReferences ignores class-space compatibility and returns null when nothing
		// is registered, which assertNotNull reports under the type name. Only the first reference
		// is used.
		ServiceReference<?>[] refs = context.getAllServiceReferences(type, null);
		assertNotNull(type, refs);
		return context.getService(refs[0]);
	}

	private static Object call(Object target, String name, Object... args) throws Exception {
		// The first public method, inherited ones included, whose name, argument count and
		// argument types fit is invoked. For example, newContextEvent with four arguments only
		// considers four-parameter overloads. setAccessible lets the call go through when the
		// object's class itself is not public.
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length && accepts(m.getParameterTypes(), args)) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			// Wrapping makes primitive parameters match their boxes: for addAlarmRel with 600L,
			// long becomes Long and accepts the boxed argument. A null argument counts as fitting
			// any parameter.
			if (args[i] != null && !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static List<Object> ofType(List<Object> got, String type) throws Exception {
		List<Object> found = new ArrayList<>();
		// toArray copies the synchronized list under its lock, so handlers can keep adding while
		// this loop runs. Matching by simple name skips the store objects in the list.
		for (Object e : got.toArray()) {
			if (e.getClass().getSimpleName().equals("ContextEvent") && type.equals(call(e, "getType"))) {
				found.add(e);
			}
		}
		return found;
	}

	private static List<Object> await(List<Object> got, String type, int count) throws Exception {
		// Polls every 20 ms for up to 10 seconds and returns all matches once there are at least
		// count of them.
		return until(() -> ofType(got, type), found -> found.size() >= count);
	}

	private static Object data(Object event) throws Exception {
		return call(event, "getData");
	}

	@Test
	public void theStoreBundleServesItsServicesHandlersAndProducers() throws Exception {
		for (String type : new String[] { "com.brirotra.osami.api.context.IContextStore",
				"com.brirotra.osami.contextstore.serialization.ISerializedContextReceiver",
				"com.brirotra.osami.contextstore.storage.ISerializedContextStorage",
				"com.brirotra.osami.api.context.IContextStorage",
				"com.brirotra.osami.contextstore.serialization.ISerializationHandler" }) {
			service(type);
		}
		Object store = service("com.brirotra.osami.api.context.IContextStore");
		List<Object> later = Collections.synchronizedList(new ArrayList<>());
		register("com.brirotra.osami.contextstore", "com.brirotra.osami.api.context.IContextHandler", null,
				(proxy, method, args) -> method.getName().equals("getDefaultContextTypes") ? new String[] { "it/later" }
						: handle(proxy, method, args, later));
		// The handler registered late must first be handed the same store object and then receive
		// the event of its type with its data unchanged.
		call(store, "newContextEvent", "it", "it/later", "late", new Date());
		assertEquals("late", data(await(later, "it/later", 1).get(0)));
		assertSame(store, later.get(0));

		List<Object> stores = Collections.synchronizedList(new ArrayList<>());
		register("com.brirotra.osami.contextstore",
				"com.brirotra.osami.contextstore.serialization.ISerializedContextProducer", null,
				(proxy, method, args) -> handle(proxy, method, args, stores));
		// This is checked without waiting, so the producer must have received the store, and
		// nothing else, by the time registration returns.
		assertEquals(List.of(store), stores);
	}

	@Test
	public void theTimeServicesSendAlarmsAndHeartbeats() throws Exception {
		// addAlarmRel returns the context type the alarm fires on. The test waits for an event of
		// that type and for an ALARM event whose data names it.
		String alarm = (String) call(service("com.brirotra.osami.api.time.ITimeManagerAlarm"), "addAlarmRel", 600L);
		await(events, alarm, 1);
		List<Object> announced = new ArrayList<>();
		for (Object e : await(events, "ALARM", 1)) {
			announced.add(call(data(e), "getAlarmContextType"));
		}
		assertTrue(announced.contains(alarm));

		Object heartbeats = service("com.brirotra.osami.api.time.ITimeManagerHeartbeat");
		String beat = (String) call(heartbeats, "addHeartbeat", 50L);
		await(events, beat, 3);
		assertEquals(true, call(heartbeats, "destroyHeartbeat", beat));
		// The 200 ms pause lets a beat already under way arrive. The count taken after it must not
		// change over the next 300 ms.
		Thread.sleep(200);
		int beats = ofType(events, beat).size();
		Thread.sleep(300);
		assertEquals(beats, ofType(events, beat).size());
	}

	@Test
	public void eventAdminEventsOnAddedTopicsBecomeContextEvents() throws Exception {
		Object wrapper = service("com.brirotra.osami.api.context.IOsgiToContextEvent");
		Object eventAdmin = service("org.osgi.service.event.EventAdmin");
		// Loading Event through the Event Admin bundle makes the constructed event the type that
		// the EventAdmin service accepts.
		Class<?> eventClass = bundle("org.apache.felix.eventadmin").loadClass("org.osgi.service.event.Event");
		Object event = eventClass.getConstructor(String.class, Map.class).newInstance("it/X", Map.of("k", "v"));

		call(wrapper, "addTopic", "it/X");
		call(eventAdmin, "sendEvent", event);
		// The context event carries the very Event object as its data. After removeTopic, a second
		// send must add nothing within 300 ms.
		assertSame(event, data(await(events, "it/X", 1).get(0)));
		call(wrapper, "removeTopic", "it/X");
		call(eventAdmin, "sendEvent", event);
		Thread.sleep(300);
		assertEquals(1, ofType(events, "it/X").size());
	}

	@Test
	public void contextEventsOfARegisteredTypeGoOutToEventAdmin() throws Exception {
		Object bridge = null;
		for (ServiceReference<?> ref : context.getAllServiceReferences("com.brirotra.osami.api.context.IContextHandler", null)) {
			Object handler = context.getService(ref);
			// The bridge is picked by simple class name; if several handlers match, the last one
			// wins.
			if (handler.getClass().getSimpleName().equals("ContextEventToOsgiEvent")) {
				bridge = handler;
			}
		}
		Object store = service("com.brirotra.osami.api.context.IContextStore");
		call(store, "registerHandlerForContextType", bridge, "it/Y");
		List<Object> osgiEvents = Collections.synchronizedList(new ArrayList<>());
		register("org.apache.felix.eventadmin", "org.osgi.service.event.EventHandler",
				new Hashtable<>(Map.of("event.topics", "it/Y")), (proxy, method, args) -> handle(proxy, method, args, osgiEvents));

		call(store, "newContextEvent", "it", "it/Y", "out", new Date());
		// The first Event Admin event must be an OsgiContextEvent on topic it/Y that wraps the
		// context event with data out.
		Object osgiEvent = until(() -> osgiEvents.isEmpty() ? null : osgiEvents.get(0), e -> e != null);
		assertEquals("OsgiContextEvent", osgiEvent.getClass().getSimpleName());
		assertEquals("it/Y", call(osgiEvent, "getTopic"));
		assertEquals("out", data(call(osgiEvent, "getContextEvent")));
	}

	@Test
	public void theTestBundlesSendTheirEventsAndTheHandlersLogTheDelay() throws Exception {
		// Of the 122 Temp events, exactly one carries an Event and 121 carry Strings, and exactly
		// one Battery event comes alongside them.
		List<Object> temp = await(events, "Temp", 122);
		assertEquals(1, ofType(events, "Battery").size());
		List<String> dataClasses = new ArrayList<>();
		for (Object e : temp) {
			dataClasses.add(data(e).getClass().getSimpleName());
		}
		assertEquals(121, Collections.frequency(dataClasses, "String"));
		assertEquals(1, Collections.frequency(dataClasses, "Event"));

		Object logReader = service("org.osgi.service.log.LogReaderService");
		until(() -> {
			List<String> delays = new ArrayList<>();
			for (Enumeration<?> log = (Enumeration<?>) call(logReader, "getLog"); log.hasMoreElements();) {
				String message = (String) call(log.nextElement(), "getMessage");
				if (message.startsWith("new Context time-diff")) {
					delays.add(message);
				}
			}
			return delays;
		}, delays -> delays.size() >= 100);
	}

	@Test
	public void theWindowFoundTheRecorder() throws Exception {
		Window window = until(() -> {
			for (Window w : Window.getWindows()) {
				// The window is found by its title prefix and its buttons are read on the event
				// dispatch thread. Stopping the ui bundle must leave the window undisplayable.
				if (w instanceof Frame && ((Frame) w).getTitle().startsWith("ContextStore: ")) {
					return w;
				}
			}
			return null;
		}, w -> w != null);
		List<String> buttons = onEdt(() -> find(window, AbstractButton.class).stream().map(AbstractButton::getText)
				.collect(Collectors.toList()));
		assertTrue(buttons.toString(), buttons.contains("Record/replay"));
		bundle("com.brirotra.osami.ui").stop();
		until(window::isDisplayable, displayable -> !displayable);
	}
}
