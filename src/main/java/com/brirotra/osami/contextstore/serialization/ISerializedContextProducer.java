package com.brirotra.osami.contextstore.serialization;

/**
 * A context producer that can be registered as OSGi service at the context
 * store by the context store OSGi bundle activator.
 * <br><br>
 * As the producer is registered as OSGi service, the service will set it's 
 * context store as the OSGi context store.
 * 
 */
public interface ISerializedContextProducer {
	
	/**
	 * Sets the context store that the producer should use to store created
	 * context events.
	 * 
	 * @param contextStore
	 * 		the external context store
	 */
	public void setContextStore(ISerializedContextReceiver contextStore);
	
}
