/*
 * Starts the context store bundle. It builds a ContextStore from any store ID, serializer, JDBC
 * dialect and storage services that already exist. It publishes the store's own storage and
 * serializer only when no such service was supplied. It then opens trackers that wire handler and
 * producer services, present now or added later, into the store, and finally publishes the store
 * itself. stop undoes this: it closes the trackers first, then unregisters the services in reverse
 * order.
 */
package com.brirotra.osami.contextstore.osgi;

import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.api.context.IContextQuery;
import com.brirotra.osami.api.context.IContextStorage;
import com.brirotra.osami.api.context.IContextStore;
import com.brirotra.osami.api.context.IContextStoreID;
import com.brirotra.osami.contextstore.ContextStore;
import com.brirotra.osami.contextstore.ContextStoreBuilder;
import com.brirotra.osami.contextstore.serialization.ISerializationHandler;
import com.brirotra.osami.contextstore.serialization.ISerializedContextHandler;
import com.brirotra.osami.contextstore.serialization.ISerializedContextProducer;
import com.brirotra.osami.contextstore.serialization.ISerializedContextReceiver;
import com.brirotra.osami.contextstore.storage.ISerializedContextStorage;
import com.brirotra.osami.contextstore.storage.jdbc.IJDBCDialect;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bundle activator creating and registering a context store as service and acts
 * as helper to set up the context store by connecting OSGi services to it.
 * 
 */
public class OsgiContextStoreActivator implements BundleActivator {
	
	/**
	 * All three trackers share one OsgiContextStoreSetter, so handlers and producers are connected
	 * to the same store.
	 */
	private ServiceTracker 
		handlerTracker, 
		serializedTracker,
		serializedProducerTracker;
	
	/**
	 * Holds registrations in creation order, so stop can undo them newest first.
	 */
	private List<ServiceRegistration> svcRegs = new LinkedList<>();
	
	/**
	 * These flags are set when an existing service was supplied, so the bundle does not publish a
	 * second service of the same kind.
	 */
	private boolean omitSerializerReg, omitStorageReg;
	
	private Logger log = LoggerFactory.getLogger(getClass());
	
	private static BundleContext context;
	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		// This must run before getService and before the customizer is built, because both read
		// this static field; OsgiContextStoreSetter copies it in its field initializer.
		OsgiContextStoreActivator.context = context;
		
		ContextStoreBuilder ctxBuild = new ContextStoreBuilder();
		
		//setting storeID if available as service
		IContextStoreID id = getService(IContextStoreID.class);
		if (id != null)
			ctxBuild.storeID(id.storeID());
		
		//setting external serializer if available as service
		ISerializationHandler serializer = getService(ISerializationHandler.class);
		if (serializer != null) {
			omitSerializerReg = true;
			ctxBuild.serializer(serializer);
		}
		
		//setting external JDBC dialect if available as service
		IJDBCDialect jdbcDialect = getService(IJDBCDialect.class);
		if (jdbcDialect != null)
			ctxBuild.jdbcDialect(jdbcDialect);
		
		//setting external storage if available as service
		ISerializedContextStorage storage = getService(ISerializedContextStorage.class);
		if (storage != null) {
			omitStorageReg = true;
			ctxBuild.storage(storage);
		}
		
		// Building happens only after every optional part found above has been given to the
		// builder.
		ContextStore store = ctxBuild.build();
		
		//register storage as service if it wasn't service already
		if (!omitStorageReg) {
			String[] regClasses = new String[] {
				ISerializedContextStorage.class.getName(),
				IContextStorage.class.getName()
			};
			// The built storage is published under both storage interfaces, so consumers of either
			// type find it.
			svcRegs.add(context.registerService(regClasses, store.getStorage(), null));
		}
		
		//register serializer as service if it wasn't service already
		if (!omitSerializerReg)
			svcRegs.add(context.registerService(
					ISerializationHandler.class.getName(), 
					store.getSerializationHandler(), 
					null));
		
		//register available services and track for new services
		OsgiContextStoreSetter customizer = new OsgiContextStoreSetter(store);
		
		handlerTracker = new ServiceTracker(
			context, 
			IContextHandler.class.getName(), 
			customizer);
		// Passing true tracks every matching service, even one whose package wiring differs from
		// this bundle's.
		handlerTracker.open(true);
		
		serializedTracker = new ServiceTracker(
			context, 
			ISerializedContextHandler.class.getName(), 
			customizer);
		serializedTracker.open(true);
		
		serializedProducerTracker = new ServiceTracker(
			context, 
			ISerializedContextProducer.class.getName(), 
			customizer
		);
		serializedProducerTracker.open(true);
		
		String[] regClasses = new String[] {
			IContextStore.class.getName(),
			ISerializedContextReceiver.class.getName(),
			IContextQuery.class.getName()
		};
		// The store is registered last, so handlers and producers already present are connected
		// before clients can find it.
		svcRegs.add(context.registerService(regClasses, store, null));
		
		log.info("ContextStore initialized");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		handlerTracker.close();
		serializedTracker.close();
		serializedProducerTracker.close();
		
		// For example, [storage, serializer, store] becomes [store, serializer, storage], so the
		// store is withdrawn before the parts it relies on.
		Collections.reverse(svcRegs);
		for (ServiceRegistration reg : svcRegs)
			if (reg != null)
				reg.unregister();
		svcRegs = null;
		
		OsgiContextStoreActivator.context = null;
	}
	
	/**
	 * Returns the highest-ranked registered service for the class name, or null when none exists;
	 * the cast to T is unchecked.
	 */
	private static synchronized <T> T getService(Class<T> clazz) {
		ServiceReference svcRef = context.getServiceReference(clazz.getName());
		if (svcRef != null)
			return (T) context.getService(svcRef);
		else
			return null;
	}
}
