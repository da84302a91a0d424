/*
 * Test producer that emits events instead of handling them. When the context store is set, it
 * sends a fixed sequence of ContextEvents of its configured type, pausing interval milliseconds
 * before each one. All of this happens on the thread that calls setContextStore.
 */
package com.brirotra.osami.context.producer;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.api.context.IContextStore;

import java.util.Calendar;

import org.osgi.service.log.LogService;

public class ContextProducerImpl implements IContextHandler {

	/**
	 * Millisekunden, die zwischen zwei Events pausiert wird
	 */
	private int interval = 5000;

	/**
	 * Typbezeichner für ContextProducer
	 */
	private String type = "Temp";
	
	protected LogService log;

	public ContextProducerImpl(int interval, String type,LogService log) {
		this.interval = interval;
		this.type = type;
		this.log = log;
	}

	@Override
	public void setContextStore(IContextStore contextStore) {
		try {
			// i runs from 0 to 10, so eleven events are sent. With interval 5000 the caller is
			// blocked for about 55 seconds.
			for (int i =0 ; i<=10;i++) {
				Thread.sleep(interval);
				log.log(LogService.LOG_DEBUG, "sending Context over Service");

				ContextEvent c = new ContextEvent("21°",
						"COM/SAG/OSAMI/id/Temp1", Calendar.getInstance()
								.getTime(), type);
				contextStore.newContextEvent(c);
			}
		} catch (InterruptedException e) {
			// Restoring the interrupt flag ends the loop early and lets the calling thread see the
			// interruption.
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

	}

	@Override
	public void handleContextEvent(ContextEvent context) {
		//Absichtliches Nichtstun, wir wollen hier nicht handeln, nur producen
	}

	@Override
	public String[] getDefaultContextTypes() {
		//ditto
		return null;
	}

}
