package com.brirotra.osami.contextstore.osgi;

import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.contextstore.ContextStore;
import com.brirotra.osami.contextstore.serialization.ISerializedContextProducer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service tracker handling new OSGi services of interest for the OSAMI context store, i.e.
 * context handlers and serialized context producers.
 * 
 */
public class OsgiContextStoreSetter implements ServiceTrackerCustomizer {

	private ContextStore contextStore;
	private Logger log;
	/**
	 * Read when the object is constructed, so the activator must have set its static context
	 * first, as start() does.
	 */
	private BundleContext context = OsgiContextStoreActivator.getContext();
	
	/**
	 * Constructor.
	 * 
	 * @param contextStore
	 * 		the contextStore to use for handling received new services
	 */
	public OsgiContextStoreSetter(ContextStore contextStore) {
		this.contextStore = contextStore;
		this.log = LoggerFactory.getLogger(getClass());
	}
	
	@Override
	public Object addingService(ServiceReference reference) {
		// The service object is also what the tracker hands back to removedService.
		Object service = context.getService(reference);
		
		log.debug("new {} registered", service.getClass().getSimpleName());
		
		//set stored independently from the service type (serializable or not)
		if (service instanceof IContextHandler) {
			IContextHandler handler = (IContextHandler) service;
			contextStore.registerHandler(handler, handler.getDefaultContextTypes());
		}
		//or set the other way round (only serializable objects will have this property)
		if (service instanceof ISerializedContextProducer)
			((ISerializedContextProducer)service).setContextStore(contextStore);
		
		// A non-null return makes the tracker keep tracking this reference.
		return service;
	}

	@Override
	public void modifiedService(ServiceReference reference, Object service) {}

	@Override
	public void removedService(ServiceReference reference, Object service) {
		// Only handlers are deregistered; a producer keeps the store reference it was given.
		if (service instanceof IContextHandler) {
			contextStore.deregisterHandler((IContextHandler) service);
		}
		
		log.debug("{} deregistered", service.getClass().getSimpleName());
		// Balances the getService call in addingService.
		context.ungetService(reference);
	}

}
