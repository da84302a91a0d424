package com.brirotra.osami.context.handler;

import com.brirotra.osami.api.context.IContextHandler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Der ContextHandlerService registriert ContextHandlerImpl-Instanzen
 * als IContextHandler, jeweils aus einem eigenen Thread.
 *
 */
public class ContextHandlerService implements BundleActivator {

	/**
	 * OSGI Logservice
	 */
	private LogService log;

	/**
	 * maximale Anzahl von ContextHandlers
	 */
	private int maxThreads = 0; 

	/**
	 * start returns before these threads register; "Service registered" only means they were
	 * started.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		//zuerst logging
		ServiceReference sRef = context.getServiceReference(LogService.class
				.getName());
		log = (LogService) context.getService(sRef);

		log.log(LogService.LOG_DEBUG, "Service started");
		
		//einen Thread fuer jeden ContextHandler erstellen
		for (int i = 0; i <= maxThreads; i++) {
			Thread t2 = new Thread(new Runnable() {
				public void run() {
					context.registerService(IContextHandler.class.getName(),
							new ContextHandlerImpl(log), null);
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
