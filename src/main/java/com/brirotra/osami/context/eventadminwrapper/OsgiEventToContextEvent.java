package com.brirotra.osami.context.eventadminwrapper;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.api.context.IContextStore;
import com.brirotra.osami.api.context.IOsgiToContextEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * Bridges OSGi EventAdmin events into the context store. It is registered as an EventHandler only
 * after the first topic is added, because a handler with no topic receives nothing.
 */
public class OsgiEventToContextEvent implements BundleActivator, EventHandler,
		IContextHandler, IOsgiToContextEvent {

	/**
	 * ContextStore, der ueber eingehende Events informiert wird
	 */
	private IContextStore contextStore;

	/**
	 * OSGI Logservice
	 */
	private LogService log = null;

	/**
	 * Liste der topics
	 */
	private ArrayList<String> topicList;

	/**
	 * Service-Properties des EventHandlers (enthaelt die topics)
	 */
	private Dictionary<String, Object> events = null;

	private ServiceRegistration sReg = null;

	private BundleContext bundleContext = null;

	/**
	 * start must run before any topic call, since it creates topicList and events, which those
	 * calls use.
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		this.bundleContext = bundleContext;
		//Servicehandler setup
		topicList = new ArrayList<String>();
		events = new Hashtable<String, Object>();

		//LogService holen
		ServiceReference sRef = bundleContext.getServiceReference(LogService.class
				.getName());
		log = (LogService) bundleContext.getService(sRef);

		// Registrieren von IContextHandler und IOsgiToContextEvent
		String[] clazzes = { IContextHandler.class.getName(),
				IOsgiToContextEvent.class.getName() };

		// This registration has no topics; the EventHandler registration is made separately in
		// updateEventHandler.
		bundleContext.registerService(clazzes, this, null);
		log.log(LogService.LOG_DEBUG, "Register Service");
	}

	/**
	 * Aktualisiert den Topic des EventHandlers
	 */
	private void updateEventHandler() {
		//ArrayList in String-Array wandeln
		String[] tmp = new String[topicList.size()];
		// Copies the list, so a later change to topicList does not alter the registered property
		// array.
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = topicList.get(i);
		}
		// Replaces the EVENT_TOPIC property; an empty list gives an empty array and matches no
		// topic.
		events.remove(EventConstants.EVENT_TOPIC);
		events.put(EventConstants.EVENT_TOPIC, tmp);
		// The first call registers, and later calls only update properties, so there is at most
		// one EventHandler registration.
		if (sReg != null) {
			//sich selbst updaten
			sReg.setProperties(events);
		} else {
			//sich selbst neu registrieren
			sReg = bundleContext.registerService(EventHandler.class.getName(),
					this, events);
		}

	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

	@Override
	public void handleContextEvent(ContextEvent context) {
	}

	/**
	 * Duplicates are ignored, and then the registration is not touched at all.
	 */
	@Override
	public void addTopic(String topic) {
		//topic an liste anhaengen und den neuen Topic dem EventHandler bekannt machen
		if (!topicList.contains(topic)) {
			topicList.add(topic);
			updateEventHandler();
		}
	}

	/**
	 * Unlike addTopic, this always re-publishes the properties, even when nothing was added or the
	 * array is empty.
	 */
	@Override
	public void addTopics(String[] topics) {
		//alle angegebenen topics an topicliste anhaengen, wenn noch nicht vorhanden
		//und dann dem eventhandler bekannt geben
		for (int i = 0; i < topics.length; i++) {
			if (!topicList.contains(topics[i])) {
				topicList.add(topics[i]);
			}
		}
		updateEventHandler();

	}

	/**
	 * Always re-publishes the properties, even when the topic was not present; the first such call
	 * therefore registers the handler.
	 */
	@Override
	public void removeTopic(String topic) {
		//topic aus der Liste entfernen
		if (topicList.contains(topic)) {
			topicList.remove(topic);
		}
		updateEventHandler();

	}

	@Override
	public void removeTopics(String[] topics) {
		for (int i = 0; i < topics.length; i++) {
			if (topicList.contains(topics[i])) {
				topicList.remove(topics[i]);
			}
		}
		updateEventHandler();

	}

	@Override
	public String[] getDefaultContextTypes() {
		return null;
	}

	/**
	 * Events arriving before setContextStore find contextStore still null.
	 */
	@Override
	public void handleEvent(Event event) {
		log.log(LogService.LOG_INFO, "[Wrapper]" + event);
		if (event.getTopic().equals("org/osgi/service/log/LogEntry/LOG_DEBUG")) {
			log.log(LogService.LOG_INFO, "[Wrapper-LOG]");
		}
		//Den ContextStorage von dem Event berichten, so dass er
		//es kennt und andere davon berichten kann 

		String topic = event.getTopic();
		// The topic is passed both as origin ID and as type, stamped with the time of arrival.
		contextStore.newContextEvent(topic, topic, event, new Date());
	}

	@Override
	public void setContextStore(IContextStore contextStore) {
		this.contextStore = contextStore;
		log.log(LogService.LOG_DEBUG, "Set ContextStore");
	}
}
