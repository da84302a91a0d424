/*
 * Starts several ContextProducerImpl instances. Each is registered as an IContextHandler from its
 * own short-lived thread, and each gets a different pause interval.
 */
package com.brirotra.osami.context.producer;

import com.brirotra.osami.api.context.IContextHandler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class ContextProducerService implements BundleActivator {

	/**
	 * OSGI Logservice
	 */
	protected LogService log;

	/**
	 * maximale Anzahl von ContextProducer Threads
	 */
	private int maxThreads = 10; 

	@Override
	public void start(BundleContext context) throws Exception {
		
		//zuerst logging
		ServiceReference sRef = context.getServiceReference(LogService.class
				.getName());
		log = (LogService) context.getService(sRef);

		log.log(LogService.LOG_DEBUG, "Service started");
		
		//einen Thread fuer jeden Producer erstellen
		for(int i =0; i <= maxThreads;i++)
		{
			// x copies i because the anonymous Runnable may capture only effectively final locals.
			// With maxThreads 10 the loop runs for i from 0 to 10, giving eleven producers with
			// intervals 0, 10, …, 100 ms.
			final int x = i;
				Thread t2 = new Thread(new Runnable() {
		            public void run () {
		        		context.registerService(IContextHandler.class.getName(),
								new ContextProducerImpl(x*10, "Temp", log), null);
		            }
		        });
				t2.start();
		}
		log.log(LogService.LOG_DEBUG, "Service registered");

	}

	@Override
	public void stop(BundleContext context) throws Exception {

	}

}
