package com.brirotra.osami.contextstore;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.api.context.IContextQuery;
import com.brirotra.osami.api.context.IContextStorage;
import com.brirotra.osami.contextstore.serialization.ISerializationHandler;
import com.brirotra.osami.contextstore.serialization.ISerializedContextHandler;
import com.brirotra.osami.contextstore.serialization.ISerializedContextReceiver;
import com.brirotra.osami.contextstore.storage.ISerializedContextStorage;
import com.brirotra.osami.contextstore.util.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The core class of the context store. Provides central Single-Point-of-Access
 * for all context based communication in OSAMI. From all "clients" 
 * (of the system these can be users, devices, services...) context data is 
 * send to and received from the context store using newContextEvent()<br>
 * <br>
 * Function of the store is described by a set of internal rules/specifications:<br>
 * <ul>
 * <li>Every context store has a unique ID, see {@link CONFIG_STORE_ID}</li>
 * <li>The store receives context data from "clients" using 
 * {@link newContextEvent()} (see {@link ContextEvent}}</li>
 * <li>The store persists every received context event into an storage engine, see {@link ISerializedContextStorage}}</li> 
 * <li>Persisted context data may be accessed and queried using the function {@link query()} or {@link queryLazy()}</li>
 * <li>The store has it's own knowledge of types of possible context data.
 * When a new context event contains a context type unknown to the store it will 
 * register that new type and send a {@link CTX_TYPE_SYS_REGISTERED} contex event to all it's registered context handlers.</li>
 * <li>It thus provides the possibility to register and deregister context handlers dedicated
 * to a particular data types of a particular group of data types.
 * There thus are two possibilities to register a handler:
 * 		<ul>
 * 		<li>.. to all context data of a particular type(s)</li>
 * 		<li>.. to all context data (using the type "*")</li>
 * 		</ul>
 * 		The handler may also itself define which types it 
 * 		provides. See {@link registerHandler}
 * </ul>
 * 
 */
public final class ContextStore implements ISerializedContextReceiver, IContextQuery {
	
	private final static String DEFAULT_SYS_SOURCE = "CONTEXT_STORE_SYSTEM";
	
	/**
	 * Type for registering a new context type
	 */
	private final static String CTX_TYPE_SYS_REGISTERED = "ContextStore/Type/Registered";
	
	/**
	 * Type for de-registering a context type
	 */
	private final static String CTX_TYPE_SYS_DEREGISTERED = "ContextStore/Type/Deregistered";
		
	/**
	 * A map that holds references to all registered handlers. It maps 
	 * {@link IContextHandler} ==> {@link RegisteredHandler}<br>
	 * The map will be a synchronized version of HashMap
	 * @see java.util.Collections.synchronizedMap()
	 */
	private final Map<IContextHandler, RegisteredHandler> registeredHandlers;
	
	/**
	 * Set of handlers that currently have deactivated event sending<br>
	 * The set will be synchronized on a java.util.HashSet
	 * @see java.util.Collections.synchronizedSet()
	 */
	private final Set<IContextHandler> deactivatedHandlers;
	
	/**
	 * List of all context types ever seen from context data send to this ContextStore
	 * The type CTX_TYPE_SYS_REGISTERED (ContextStore/Type/Registered) will be the first type in the list
	 */
	private final List<String> registeredContextTypes;

	/**
	 * Thread pool that executes all outgoing context events to the registered handlers
	 */
	private final ExecutorService handlerWorkers;
	
	/**
	 * Store ID
	 */
	private final String storeID;

	/**
	 * Serialization handler: a class that converts objects into string representation
	 * and vice versa
	 */
	private final ISerializationHandler serializer;

	/**
	 * Storage engine for the context store
	 */
	private final ISerializedContextStorage storage;

	/**
	 * Logger
	 */
	private final Logger log;
	
	/**
	 * The last ID handed out when receiving a new context event
	 */
	private final AtomicLong lastID;


	/**
	 * All three arguments are required and are checked before any state is built. A null fails
	 * with NullPointerException.
	 */
	public ContextStore(final ISerializationHandler serializer, final ISerializedContextStorage storage, final String storeID) {
		if (storeID == null) {
			throw new NullPointerException("ID of a ContextStore must not be null");
		}
		if (storage == null) {
			throw new NullPointerException("The storage handler of a ContextStore must not be null");
		}
		if (serializer == null) {
			throw new NullPointerException("The serializer handler of a ContextStore must not be null");
		}
		log = LoggerFactory.getLogger(getClass());
		
		this.storeID = storeID;
		this.storage = storage;
		this.serializer = serializer;
		// The storage is bound to this store's serializer here, so it stores and queries using the
		// same serialization the store uses for dispatch.
		storage.setSerializer(serializer);
		
		registeredHandlers = Collections.synchronizedMap(new HashMap<IContextHandler, RegisteredHandler>());
		deactivatedHandlers = Collections.synchronizedSet(new HashSet<IContextHandler>());
		registeredContextTypes = Collections.synchronizedList(new ArrayList<String>());
		// The pool size equals the number of available processors. Handler calls run concurrently
		// and in no fixed order across events.
		handlerWorkers = Executors.newFixedThreadPool(
				Runtime.getRuntime().availableProcessors(), 
				new NamedThreadFactory(CONTEXT_HANDLER_WORKER_THREAD_NAME_PREFIX, true));
		
		// IDs continue from the last one the storage holds, so a restarted store does not reuse
		// stored IDs. The first new event gets retrieveLastID() + 1.
		lastID = new AtomicLong(storage.retrieveLastID());
		
        // The two system types are known from the start. Their own events therefore never trigger
        // a further "Registered" event.
        registeredContextTypes.add(CTX_TYPE_SYS_REGISTERED);
        registeredContextTypes.add(CTX_TYPE_SYS_DEREGISTERED);
	}


	/**
	 * Registers a new context handler. The handler will only get the ContextEvents it has registered on.<br>
	 * @param contextHandler The handler to register
	 * @param typeList A list of all context types this handler should register on ("*" for any).
	 * Note: Calling this function with existing ContextHandlers and a new {@link typeList} will add the types to the existing ones -
	 * this is especially useful for handler with two roles, e.g. a connectivity handler that is both, client and server
	 */
	public void registerHandler(final IContextHandler contextHandler, final String[] typeList) {
		// The handler is given this store before the registration lookup, on every call, including
		// repeat registrations.
		contextHandler.setContextStore(this);
		RegisteredHandler regh = null;

		// Registering an already known handler merges types into its existing set instead of
		// replacing it. Handler identity follows the handler's equals/hashCode.
		if ((regh = registeredHandlers.get(contextHandler)) != null) {
			regh.addTypes(typeList);
		}
		else {
			registeredHandlers.put(contextHandler, new RegisteredHandler(contextHandler, typeList));
		}

		log.debug("registerHandler(" + contextHandler + ", " + Arrays.toString(typeList) + ")");
	}

	/**
	 * Registers a new context handler. The handler will return a list of types
	 * of ContextEvents it is interested in. Call the function
	 * {@link IContextHandler.getDefaultContextTypes} for this
	 * 
	 * @param contextHandler
	 *            The handler to register
	 */
	public void registerHandler(final IContextHandler contextHandler) {
		// If getDefaultContextTypes() returns null, the handler is registered with no types and
		// receives nothing until types are added.
		registerHandler(contextHandler, contextHandler.getDefaultContextTypes());
	}
	
	/**
	 * Registers a handler for a specific context type
	 * @param handler The handler object to be registered
	 * @param contextType A type, this handler should receive
	 */
	public void registerHandlerForContextType(final IContextHandler handler, final String contextType) {
		registerHandler(handler, new String[] {contextType});
	}
	
	
	/**
	 * Removes a given ContextHandler from the context store's handler pool.
	 * @param contextHandler The handler to be removed
	 */
	public void deregisterHandler(final IContextHandler contextHandler) {
		// Removing a handler does not clear its deactivated flag in deactivatedHandlers.
		registeredHandlers.remove(contextHandler);
		log.debug("deregisterHandler(" + contextHandler + ")");
	}
	

	/**
	 * Convenience function, see {@link newContextEvent}
	 * @param cev IN - The new ContextEvent to be distributed
	 * @return void
	 */
	public void newContextEvent(final ContextEvent cev) {
		newContextEvent(cev, true);
	}
	
	/**
	 * Convenience function, see {@link newContextEvent}
	 * @param cev IN - The new ContextEvent to be distributed
	 * @param persist IN - Flag that controls wether or not the given
	 * 		  ContextEvent will be persisted into / stored by the {@link ISerializedContextStorage} used by this store instance
	 * @return void
	 */
	public void newContextEvent(final ContextEvent cev, final boolean persist) {
		newContextEvent(cev.getOriginID(), cev.getType(), cev.getData(), cev.getTimestamp(), persist);
	}


	/**
	 * Convenience function, see {@link newContextEvent}
	 * @param originID IN - Unique ID of the new events origin. These are for instance user names,
	 * 		  device IDs or service IDs
	 * @param type IN - The type of the event. It shall distinguish different types like "location update",
	 * 		  "context discovery", "proximity update",...
	 * @param data IN - The data or payload of the event.
	 * @param date IN - Time of the request
	 * @return void
	 */
	public void newContextEvent(final String originID, final String type, final Object data, final Date date) {
		newContextEvent(originID, type, data, date, true);
	}
	

	/**
	 * Creates and distributes a new context event out of the context stores internal data<br>
	 * <br>
	 * Sends first the raw object version of the data to all registered handlers
	 * that are of the type {@link IContextHandler}, then serializes the data
	 * and sends it to all handlers that are of type {@link ISerializedContextHandler}<br>
	 * <br>
	 * If a handler method fails (raises whatever exception) this will not abort sending of the event to the others. 
	 * Failure handling has to be programmed by developers of the handlers!<br>
	 * <br>
	 * NOTE: Maybe we should implement something like a "fail queue", that allows handlers to
	 * state that they could for instance handle the event later or just failed.<br>
	 * 
	 * @param originID IN - Unique ID of the new events origin. These are for instance user names,
	 * 		  device IDs or service IDs
	 * @param type IN - The type of the event. It shall distinguish different types like "location update",
	 * 		  "context discovery", "proximity update",...
	 * @param data IN - The data or payload of the event.
	 * @param date IN - Time of the request
	 * @param persist IN - Flag that controls wether or not the given
	 * 		  ContextEvent will be persisted into / stored by the {@link ISerializedContextStorage} used by this store instance
	 * @return void
	 */
	public void newContextEvent(final String originID, final String type, final Object data, final Date date, final boolean persist) {
		// id stays null when the event is not persisted, so every non-persisted event carries a
		// null ID and lastID is not advanced.
		Long id = null;
		
		log.debug("newContextEvent(origin={}, type={}, date={})", new Object[] {originID, type, date});

		// Increment last known internal ID
		if (persist) {
			// The ID is drawn before dispatch, so the raw event and the serialized event share one
			// ID. An ID is also used up if serialization or storing fails afterwards.
			id = lastID.incrementAndGet();
		}
		
		// Create new event object with logical ID
		final ContextEvent event = new ContextEvent(id, data, originID, date, type, getStoreID());
		
		// Send the raw data to all unserialized context handlers
		sendContextEventToAllRegisteredHandlers(event, false);
		
		// Distribute serialized context event (only need to serialize once!)
		if (persist) {
			// Data is serialized only when persisting, so handlers of ISerializedContextHandler
			// never see events sent with persist=false. This includes the system
			// Registered/Deregistered events.
			final String[] serializedData = serializer.serialize(data);
			final ContextEvent serializedEvent = new ContextEvent(id, serializedData, originID, date, type, getStoreID());
			// Only send the event to serialized context handlers for now (!)
			sendContextEventToAllRegisteredHandlers(serializedEvent, true);
			// Store the event
			storage.store(false, serializedEvent);
		}
		
	}
	

	/**
	 * Expected to receive an event from other context store and forwards it
	 * to all registered handlers that once again are clients for this context store!
	 */
	@Override
	public void newContextEvent(final String originID, final String type, final String[] serializedData, final Date date, final String contextStoreOriginID) {
		newContextEvent(originID, type, serializedData, date, contextStoreOriginID, true);
	}
	
	
	/**
	 * Expected to receive an event from other context store and forwards it
	 * to all registered handlers that once again are clients for this context store!
	 */
	@Override
	public void newContextEvent(final String originID, final String type, final String[] serializedData,
			final Date date, final String contextStoreOriginID, final boolean persist) {
		Long id = null;
		
		// When serializedData is not null, the log call reads serializedData[1], so the array must
		// hold at least two elements even with debug logging off.
		log.debug("newContextEvent(origin={}, type={}, date={}, csOrigin={}, size={})",
				new Object[] {originID, type, date, contextStoreOriginID, serializedData == null ? 0 : serializedData[1].length()});

		// Increment last known internal ID
		id = persist ? lastID.incrementAndGet() : null;

		// Create new serialized event object with logical ID
		final ContextEvent serializedEvent = new ContextEvent(id, serializedData, originID, date, type, contextStoreOriginID);
		
		// Send the original serialized event object to all serialized context handlers
		sendContextEventToAllRegisteredHandlers(serializedEvent, true);
		
		// Deserialize serialized data & send to all unserialized handlers
		try {
			// Deserialization failure is logged and swallowed. Unserialized handlers then miss the
			// event, but storing below still runs.
			final Object objData = serializer.deserialize(serializedData);
			final ContextEvent event = new ContextEvent(id, objData, originID, date, type, contextStoreOriginID);
			sendContextEventToAllRegisteredHandlers(event, false);
		}
		catch (Exception e) {
			log.error("Deserialization of an external ContextEvent failed!", e);
		}

		// The stored event keeps contextStoreOriginID rather than this store's ID, so the origin
		// store stays recorded.
		if (persist) {
			storage.store(false, serializedEvent);
		}
		
	}
	

	/**
	 * Queries the context store, see {@link ISerializedContextStorage}
	 * @param query
	 * @param params
	 */
	public ContextEvent[] query(final String query, final Object... params) {
		return storage.query(query, params);
	}

	/**
	 * Queries the context store, see {@link ISerializedContextStorage}
	 * @param query
	 * @param params
	 * @throws UnsupportedOperationException
	 */
	public Iterable<ContextEvent> queryLazy(final String query, final Object... params) throws UnsupportedOperationException {
		return storage.queryLazy(query, params);
	}


	/**
	 * Allow the given context handler to receive new events. Checks first, if that
	 * is already the case and leaves the event receiving activated...
	 */
	public void activateEventsForHandler(final IContextHandler myHandler) {
		deactivatedHandlers.remove(myHandler);
		log.debug("activateEventsForHandler(" + myHandler + ")");
	}


	/**
	 * Stop the given context handler from receiving new events.
	 */
	public void deactivateEventsForHandler(final IContextHandler myHandler) {
		deactivatedHandlers.add(myHandler);
		log.debug("deactivateEventsForHandler(" + myHandler + ")");
	}


	/**
	 * Deregister an existing context type <br>
	 * <br>
	 * NOTE: Before deregistering all handlers registered to this type might need
	 * to be notified. Sounds easy but could get out of control. For for now, the
	 * registered handlers that listen to the type still are active and registered
	 * even after the type is deregistered. The store will simply not receive new
	 * context events that use the deregistered type!
	 * 
	 * @param myType
	 */
	public void deregisterContextType(final String myType) {
		// Deregistering only affects the store's type list. Handlers keep their subscriptions to
		// the type. The next event of this type registers it again.
		if (registeredContextTypes.contains(myType)) {
			log.debug("deregisterContextType(" + myType + ")");
			registeredContextTypes.remove(myType);
			// The notification is not persisted and gets no ID, and only unserialized handlers
			// receive it.
			newContextEvent(DEFAULT_SYS_SOURCE, CTX_TYPE_SYS_DEREGISTERED, myType, new Date(), false);
		}
	}
	
	
	/**
	 * Performs a lookup in the "knowledge" of context types known to this store.
	 * @param myType IN - The type we check for
	 * @return true, if the given type is known to the store
	 */
	public boolean isRegisteredContextType(final String myType) {
		return registeredContextTypes.contains(myType);
	}
	
	
	/**
	 * Get the registered context types
	 * @return An array of all registered context types
	 */
	public String[] getRegisteredContextTypes() {
		return registeredContextTypes.toArray(new String[0]);
	}
	
	
	/**
	 * Registers one more context type. All registered types can be fetched using {@link getRegisteredContextTypes}
	 * @param myType IN - The new type to register
	 * @return void
	 */
	public void registerContextType(final String myType) {
		// The contains check and the add are one step under the list's lock, so a type is added
		// and announced once.
		boolean added;
		synchronized (registeredContextTypes) {
			added = !registeredContextTypes.contains(myType) && registeredContextTypes.add(myType);
		}
		if (added) {
			log.debug("registerContextType(" + myType + ")");
			// This event passes through sendContextEventToAllRegisteredHandlers. Its type is
			// always pre-registered, so it does not recurse further.
			newContextEvent(DEFAULT_SYS_SOURCE, CTX_TYPE_SYS_REGISTERED, myType, new Date(), false);
		}
	}
	
		
	/**
	 * Remove one of the context types a handler is registered on for receiving context events
	 * @param handler IN - The handler which is registered for the type
	 * @param contextType IN - The type for which the handler is registered
	 * @return void
	 */
	public void deregisterHandlerForContextType(final IContextHandler handler, final String contextType) {
		// Throws NullPointerException if the handler was never registered or has been
		// deregistered.
		registeredHandlers.get(handler).removeType(contextType);
		log.debug(String.format("deregisterHandlerForContextType(%s, %s)", handler, contextType));
	}


	/**
	 * Submits the contextEvent object to the thread pool which will execute the
	 * execute/receiving methods of the handler objects that are registered for
	 * that type
	 * 
	 * @param contextEvent
	 *            The context event object to send to the handlers
	 * @param isSerializedEvent
	 *            Boolean flag to tell, wether the event might be serialized - an
	 *            event originating from an external ContextStore will be
	 *            serialized, its Handlers will not be serializable!
	 * @return void
	 */
	private void sendContextEventToAllRegisteredHandlers(final ContextEvent contextEvent, final boolean isSerializedEvent) {
		// Handlers are collected under the map's lock and run after the lock is released. A
		// handler's callback can therefore register or deregister handlers without deadlocking on
		// this map.
		final List<IContextHandler> concernedHandlers = new LinkedList<IContextHandler>();
		final String contextType = contextEvent.getType();

		// Collect concerned handlers
		synchronized (registeredHandlers) {
			for (final RegisteredHandler handler : registeredHandlers.values()) {
				final boolean isSerializedHandler = (handler.getContextHandler() instanceof ISerializedContextHandler);
				// A handler gets only events matching its kind. Serialized handlers get String[]
				// data, and all others get the raw object.
				if (isSerializedEvent == isSerializedHandler ) {
					if (handler.listensOnType(contextType)) {
						if (!deactivatedHandlers.contains(handler.getContextHandler())) {
							concernedHandlers.add(handler.getContextHandler());
						}
					}
				}
			} // iterate over registered handlers
		} // synchronized handler list

		// If it's a new type, add it!
		if (!registeredContextTypes.contains(contextType)) {
			registerContextType(contextType);
		}

		// Execute all concerned handlers
		for (final IContextHandler handler : concernedHandlers) {
			// The handler runs on a pool thread. Exceptions it throws stay in that worker and do
			// not stop delivery to other handlers.
			handlerWorkers.execute(new Runnable() {
				@Override
				public void run() {
					handler.handleContextEvent(contextEvent);
				}
			});
		}

	}

	/**
	 * Throws NullPointerException for a handler that is not registered.
	 */
	public String[] getHandlersRegisteredContextTypes(final IContextHandler handler) {
		return registeredHandlers.get(handler).getTypes();
	}


	public String getStoreID() {
		return storeID;
	}
	

	public ISerializationHandler getSerializationHandler() {
		return serializer;
	}


	public IContextStorage getStorage() {
		return storage;
	}


	/**
	 * Thread name prefix
	 */
	private static final String CONTEXT_HANDLER_WORKER_THREAD_NAME_PREFIX = "ContextHandler-Worker-";


	/**
	 * Possibility for a ContextHandler to register on context events.
	 * This object handles list of relevant types for a specific handler
	 * 
	 */
	private static class RegisteredHandler {
		/**
		 * The registered context handler
		 */
		IContextHandler contextHandler = null;
		/**
		 * Set of context types that the handler class has registered on
		 */
		Set<String> typeList = null;
		
		/**
		 * Creates a new RegisteredHandler object<br>
		 * NOTE: A handler registered for all types carries the type "*" !
		 * @param contextHandler
		 * @param typeList
		 */
		RegisteredHandler(final IContextHandler contextHandler, final String[] typeList) {
			this.contextHandler = contextHandler;
			// The set is insertion ordered, so getTypes() returns types in registration order, and
			// duplicates collapse. For example, {"a","*","a"} is stored as [a, *].
			this.typeList = Collections.synchronizedSet(new LinkedHashSet<String>(typeList != null ? typeList.length : 16));
			addTypes(typeList);
		}
		
		/**
		 * Fetch the context handler object that this list belongs to
		 */
		IContextHandler getContextHandler() {
			return contextHandler;
		}
		
		/**
		 * Checks if the handler may listen to the given type. <br>
		 * Also returns true, if the handler registered for all types!
		 */
		boolean listensOnType(final String type) {
			// The "*" entry matches every type, including the system types.
			return typeList.contains(type) || typeList.contains("*");
		}
		
		/**
		 * Get's all types, the registered handler handles.
		 * @return an array list with all types
		 */
		String[] getTypes() {
			// toArray on the synchronized set is atomic with respect to concurrent add and remove.
			return typeList.toArray(new String[typeList.size()]);
		}
		
		/**
		 * Adds new types to the handlers type list<br>
		 * If typeList is null, nothing is added<br>
		 ** @return void
		 */
		void addTypes(final String[] typeList) {
			if (typeList != null) {
				for (final String type : typeList) {
					this.typeList.add(type);
				}
			}
		}
		
		void removeType(final String type) {
			typeList.remove(type);
		}
	}


}
