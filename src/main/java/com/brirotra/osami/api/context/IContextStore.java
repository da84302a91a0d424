package com.brirotra.osami.api.context;

import java.util.Date;

/**
 * The contextstore API for internal usage.
 * 
 */
public interface IContextStore extends IContextQuery {

	/**
	 * Origin ID of the ContextEvents sent by the store itself.
	 */
	public static final String CONTEXT_STORE_ID = "CONTEXT_STORE_SYSTEM";
	
	/**
	 * This contexttype is used in ContextEvents if a new context type has been
	 * registered within the store itself. It includes the type in the ContextEvents data.
	 */
	public static final String TYPE_REGISTERED = "ContextStore/Type/Registered";
	
	/**
	 * This contexttype is used in ContextEvents if a context type has been
	 * deregistered within the store itself. It includes the type in the ContextEvents data.
	 */
	public static final String TYPE_DEREGISTERED = "ContextStore/Type/Deregistered";
	
	/**
	 * If the subscribed context type is "*", then all context events are pushed
	 * through. If the subscribed context type is null, then no events are pushed
	 * through.
	 */
	public static final String TYPE_ALL = "*";

	/**
	 * 
	 * @param originID
	 * @param type
	 * @param data
	 * @param timestamp
	 */
	public void newContextEvent(String originID, String type, Object data, Date timestamp);
	
	/**
	 * When shouldBePersistent is false, the event gets no id and is only dispatched to handlers,
	 * not stored.
	 */
	public void newContextEvent(String originID, String type, Object data, Date timestamp, boolean shouldBePersistent);
	
	/**
	 * 
	 * @param ce
	 */
	public void newContextEvent(ContextEvent ce);
	
	/**
	 * Same as the overload above, but the fields are taken from ce; ce's own id and
	 * contextStoreOriginID are not reused.
	 */
	public void newContextEvent(ContextEvent ce, boolean shouldBePersistent);

	/**
	 * Registers your ContextHandler with your custom contexttypes. Use
	 * {@link IContextStore#TYPE_ALL} if you want to subscribe to all context types.
	 * 
	 * @param contextHandler
	 * @param contextType
	 */
	public void registerHandler(IContextHandler contextHandler,
			String[] contextType);

	/**
	 * @param contextHandler
	 */
	public void registerHandler(IContextHandler contextHandler);

	/**
	 * @param contextHandler
	 */
	public void deregisterHandler(IContextHandler contextHandler);
	
	/**
	 * @param myHandler
	 */
	public void activateEventsForHandler(IContextHandler myHandler);

	/**
	 * @param myHandler
	 */
	public void deactivateEventsForHandler(IContextHandler myHandler);

	/**
	 * @param contextType
	 */
	public void registerContextType(String contextType);

	/**
	 * @param contextType
	 */
	public void deregisterContextType(String contextType);

	/**
	 * @param contextType
	 * @return
	 */
	public boolean isRegisteredContextType(String contextType);

	/**
	 * @return
	 */
	public String[] getRegisteredContextTypes();

	/**
	 * @param contextHandler
	 * @return
	 */
	public String[] getHandlersRegisteredContextTypes(
			IContextHandler contextHandler);

	/**
	 * 
	 * @param handler
	 * @param contextType
	 */
	public void registerHandlerForContextType(IContextHandler handler, String contextType);

	/**
	 * 
	 * @param handler
	 * @param contextType
	 */
	public void deregisterHandlerForContextType(IContextHandler handler, String contextType);

	/**
	 * 
	 * @return
	 */
	public String getStoreID();
	
	/**
	 * 
	 * @return Storage
	 */
	public IContextStorage getStorage();

}
