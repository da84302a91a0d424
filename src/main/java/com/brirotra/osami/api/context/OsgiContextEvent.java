/*
 * Wraps a ContextEvent in an OSGi Event with the given topic and properties, so it can travel as
 * an OSGi event. The getters read their values from the wrapped event.
 */
package com.brirotra.osami.api.context;

import java.util.Date;
import java.util.Dictionary;

import org.osgi.service.event.Event;

/**
 * An OSGi event wrapping an original ContextEvent.
 * 
 */
public class OsgiContextEvent extends Event {
	
	private ContextEvent contextEvent;
	
	public OsgiContextEvent(String topic, Dictionary properties, ContextEvent contextEvent) {
		super(topic, properties);
		// The event is not checked for null; if it is null, every getter except getContextEvent
		// throws a NullPointerException.
		this.contextEvent = contextEvent;
	}
	
	public ContextEvent getContextEvent() {
		return this.contextEvent;
	}

	public String getType() {
		return contextEvent.getType();
	}

	public Object getData() {
		return contextEvent.getData();
	}

	public String getOriginID() {
		return contextEvent.getOriginID();
	}

	public Date getTimestamp() {
		return contextEvent.getTimestamp();
	}

	public String getContextStoreOriginID() {
		return this.contextEvent.getContextStoreOriginID();
	}

	public Long getID() {
		return this.contextEvent.getID();
	}

}
