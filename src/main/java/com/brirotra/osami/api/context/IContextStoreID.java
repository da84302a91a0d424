package com.brirotra.osami.api.context;

/**
 * Gives the ID of a context store, which ContextStore stamps as contextStoreOriginID on events it
 * creates itself.
 */
public interface IContextStoreID {

	/**
	 * 
	 * @return The ID of the ContextStore
	 */
	public String storeID();
	
}
