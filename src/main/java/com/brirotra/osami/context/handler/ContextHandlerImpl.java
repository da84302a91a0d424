/*
 * Context handler that measures how long each delivered event took to arrive and logs that delay
 * in milliseconds together with the event type.
 */
package com.brirotra.osami.context.handler;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.api.context.IContextStore;

import java.util.Calendar;

import org.osgi.service.log.LogService;

public class ContextHandlerImpl implements IContextHandler {

	private IContextStore cs;
	private LogService log;

	public ContextHandlerImpl(LogService log) {
		this.log = log;
	}

	@Override
	public void setContextStore(IContextStore contextStore) {
		this.cs = contextStore;

	}

	/**
	 * The delay is the current time minus the event's timestamp. For example, an event stamped at
	 * 1000 ms and handled at 1250 ms logs 250.
	 */
	@Override
	public void handleContextEvent(ContextEvent context) {
		long t1 = Calendar.getInstance().getTimeInMillis();
		long t2 = context.getTimestamp().getTime();
		long d = t1 - t2;

		log.log(LogService.LOG_DEBUG, "new Context time-diff" + String.valueOf(d)
				+ " " + context.getType());

	}

	@Override
	public String[] getDefaultContextTypes() {
		return new String[] { "Temp", "Battery" };
	}

}
