package com.brirotra.osami.context;

import com.brirotra.osami.api.context.IOsgiToContextEvent;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext bundleContext) throws Exception {

		// wir holen uns die drei Services
		ServiceReference logReference = bundleContext
				.getServiceReference(LogService.class.getName());
		// The log, EventAdmin and wrapper services must already be registered when this bundle
		// starts; getServiceReference then returns null and getService fails before anything else
		// runs.
		LogService log = (LogService) bundleContext.getService(logReference);
		ServiceReference eventAdminReference = bundleContext
				.getServiceReference(EventAdmin.class.getName());
		EventAdmin eventAdmin = (EventAdmin) bundleContext
				.getService(eventAdminReference);
		ServiceReference wrapperReference = bundleContext
				.getServiceReference(IOsgiToContextEvent.class.getName());
		IOsgiToContextEvent wrapper = (IOsgiToContextEvent) bundleContext
				.getService(wrapperReference);

		log.log(LogService.LOG_DEBUG, "start");

		//registrieren uns selbst
		bundleContext.registerService(getClass().getName(), this, null);

		//setzen einen Topic, wir wollen ab sofort "Temp" events
		wrapper.addTopic("Temp");

		//wir senden uns selbst ein Event mit dem topic Temp
		Event event = new Event("Temp", (Dictionary) null);
		// sendEvent is synchronous, so the "Temp" handler runs before this call returns, but only
		// because addTopic above already registered the wrapper for that topic.
		eventAdmin.sendEvent(event);
		log.log(LogService.LOG_DEBUG, event.toString());

		//pausieren für 3 sekunden
		Thread.sleep(3000);

		//wir fügen einen weiteren Topic hinzu "Battery"
		wrapper.addTopic("Battery");

		//senden uns selbst ein neues Battery Event
		Event event2 = new Event("Battery", (Dictionary) null);
		// Two pauses of 3000 ms each block the framework's start of this bundle for about six
		// seconds in total.
		Thread.sleep(3000);//warten
		eventAdmin.sendEvent(event2);
		log.log(LogService.LOG_DEBUG, event2.toString());

	}

	@Override
	public void stop(BundleContext ctx) throws Exception {

	}

}
