package com.brirotra.osami.api.context;

public interface IContextHandler {

	/**
	 * Implementation of this receiver object will push every context event to
	 * this method.
	 * 
	 * @param contextEvent
	 */
	public void handleContextEvent(ContextEvent contextEvent);

	public void setContextStore(IContextStore contextStore);

	/**
	 * ContextStore.registerHandler(handler) subscribes the handler to these types; a null array
	 * leaves it with no types.
	 */
	public String[] getDefaultContextTypes();

}
