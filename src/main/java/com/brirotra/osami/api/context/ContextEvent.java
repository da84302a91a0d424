/*
 * Holds one context event: a payload, the ID of its source, a timestamp, a type string, and
 * optionally a storage id and the origin ID of the context store. The fields are final and are
 * exposed only through getters. The full constructor rejects a null origin, timestamp or type with
 * a NullPointerException, while data may be null.
 */
package com.brirotra.osami.api.context;

import java.util.Date;

/**
 * Very simple impl. of a context event
 * 
 */
public final class ContextEvent {

	private final Long id;
	private final Object data;
	private final String originID;
	private final String contextStoreOriginID;
	private final Date timestamp;
	private final String type;

	public ContextEvent(Object data, String originID, Date timestamp,
			String type) {
		// The short form leaves both the id and the context store origin ID null.
		this(null, data, originID, timestamp, type, null);
	}

	public ContextEvent(Long id, Object data, String originID,
			Date timestamp, String type, String contextStoreOriginID) {
		if (originID == null) {
			throw new NullPointerException("originID must not be null");
		}
		if (timestamp == null) {
			throw new NullPointerException("timestamp must not be null");
		}
		if (type == null) {
			throw new NullPointerException("type must not be null");
		}

		this.id = id;
		this.data = data;
		this.contextStoreOriginID = contextStoreOriginID;
		this.originID = originID;
		this.timestamp = timestamp;
		this.type = type;
	}

	public Long getID() {
		return this.id;
	}

	public String getType() {
		return this.type;
	}

	public Object getData() {
		return this.data;
	}

	public String getOriginID() {
		return this.originID;
	}

	public Date getTimestamp() {
		return this.timestamp;
	}

	public String getContextStoreOriginID() {
		return this.contextStoreOriginID;
	}

}
