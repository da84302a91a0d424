/*
 * Bridges the context layer onto the OSGi event bus. start looks up LogService and EventAdmin and
 * then registers this object as an IContextHandler. From then on, each ContextEvent handed to
 * handleContextEvent is wrapped in an OsgiContextEvent and published through EventAdmin.
 */
package com.brirotra.osami.context.contexteventtoosgievent;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.api.context.IContextStore;
import com.brirotra.osami.api.context.OsgiContextEvent;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

public class ContextEventToOsgiEvent implements BundleActivator, IContextHandler {

	/**
	 * ContextStore
	 */
	private IContextStore contextStore;

	/**
	 * OSGI LogService
	 */
	private LogService log;
	
	/**
	 * Eventadmin, um events in den Container zu schoppen
	 */
	private EventAdmin eventAdmin;

	@Override
	public void setContextStore(IContextStore contextStore) {
		this.contextStore = contextStore;
		// log is assigned only in start, so this method relies on start having run before the
		// context store is set.
		log.log(LogService.LOG_INFO,
				"[ContextEventToOsgiEvent] " + "Set ContextStore", null);
	}

	/**
	 * Both services are fetched before the registration, so the fields are set before any handler
	 * call can arrive through it.
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		
		ServiceReference ref = bundleContext
				.getServiceReference(LogService.class.getName());
		log = (LogService) bundleContext.getService(ref);
		ref = bundleContext.getServiceReference(EventAdmin.class.getName());
		
		//EventAdmin holen
		eventAdmin = (EventAdmin) bundleContext.getService(ref);

		log.log(LogService.LOG_INFO,
				"[ContextEventToOsgiEvent] " + "Service started", null);

		//IContextHandler registrieren
		bundleContext.registerService(IContextHandler.class.getName(),
				this, null);
		
		log.log(LogService.LOG_INFO,
				"[ContextEventToOsgiEvent] " + "Service registered", null);

	}

	@Override
	public void stop(BundleContext context) throws Exception {

	}

	/**
	 * EventAdmin.sendEvent delivers synchronously, so this call returns only after the matching
	 * event handlers have run on the caller's thread.
	 */
	@Override
	public void handleContextEvent(ContextEvent context) {
		//Wenn uns ein Event bekannt gemacht wird, erstelen wir ein OsgiContextEvent
		OsgiContextEvent event = new OsgiContextEvent(context.getType(), null,
				context);
		
		//und schicken es auf den OSGI Event-Bus
		eventAdmin.sendEvent(event);
		
		log.log(LogService.LOG_INFO,
				"[ContextEventToOsgiEvent] " + "New OSGI Event generated", null);

	}

	@Override
	public String[] getDefaultContextTypes() {
		return null;
	}

}
