package com.brirotra.osami.contextstore;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.api.context.IContextQuery;
import com.brirotra.osami.api.context.IContextStorage;
import com.brirotra.osami.api.context.IContextStore;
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
 * Dispatches context events to the registered handlers and persists them in the storage.
 * 
 */
public final class ContextStore implements ISerializedContextReceiver, IContextQuery {

	// Saving/handling of all available registered contextTypes.
	private final Map<IContextHandler, RegisteredHandler> registeredHandlers;
	/**
	 * A deactivated handler stays registered but is skipped during dispatch until it is activated
	 * again.
	 */
	private final Set<IContextHandler> deactivatedHandlers;
	private final List<String> registeredContextTypes;
	/**
	 * Starts from the storage's last ID, so persisted events keep getting increasing IDs across
	 * restarts.
	 */
	private final AtomicLong lastID;

	// handler threads
	private final ExecutorService handlerWorkers;

	private final ISerializedContextStorage storage;
	private final ISerializationHandler serializer;

	private final Logger log;
	private final String storeID;

	public ContextStore(ISerializationHandler serializer, ISerializedContextStorage storage, String storeID) {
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
		// The storage is handed the same serializer used here, so it can read back what this store
		// writes.
		storage.setSerializer(serializer);

		// Thread safe objects
		registeredHandlers = Collections.synchronizedMap(new HashMap<IContextHandler, RegisteredHandler>());
		deactivatedHandlers = Collections.synchronizedSet(new HashSet<IContextHandler>());
		registeredContextTypes = Collections.synchronizedList(new ArrayList<String>());

		// Events are delivered asynchronously with one worker per processor, so there is no
		// ordering guarantee between handlers or between events.
		handlerWorkers = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
				new NamedThreadFactory("ContextHandler-Worker-", true));

		lastID = new AtomicLong(storage.retrieveLastID());

		// Init static registered types
		registeredContextTypes.add(IContextStore.TYPE_REGISTERED);
		// The two system types are always registered, so announcing them never triggers a further
		// announcement.
		registeredContextTypes.add(IContextStore.TYPE_DEREGISTERED);
	}

	@Override
	public void registerHandler(IContextHandler contextHandler, String[] typeList) {
		// The handler gets a reference back to this store, including when it is registered again.
		contextHandler.setContextStore(this);
		RegisteredHandler regh = null;
		// Registering again adds types to the existing set and never replaces it.
		if ((regh = registeredHandlers.get(contextHandler)) != null) {
			regh.addTypes(typeList);
		} else {
			registeredHandlers.put(contextHandler, new RegisteredHandler(contextHandler, typeList));
		}
		log.debug(new StringBuilder("registerHandler(").append(contextHandler).append(", ")
				.append(Arrays.toString(typeList)).append(")").toString());
	}

	@Override
	public void registerHandler(IContextHandler contextHandler) {
		registerHandler(contextHandler, contextHandler.getDefaultContextTypes());
	}

	@Override
	public void registerHandlerForContextType(IContextHandler handler, String contextType) {
		registerHandler(handler, new String[]{contextType});
	}

	@Override
	public void deregisterHandler(IContextHandler contextHandler) {
		registeredHandlers.remove(contextHandler);
		log.debug(new StringBuilder("deregisterHandler(").append(contextHandler).append(")").toString());
	}

	@Override
	public void newContextEvent(ContextEvent cev) {
		newContextEvent(cev, true);
	}

	@Override
	public void newContextEvent(ContextEvent cev, boolean persist) {
		// Only the fields are passed on, so a new id is assigned and this store becomes the origin
		// store.
		newContextEvent(cev.getOriginID(), cev.getType(), cev.getData(), cev.getTimestamp(), persist);
	}

	@Override
	public void newContextEvent(String originID, String type, Object data, Date date) {
		newContextEvent(originID, type, data, date, true);
	}

	@Override
	public void newContextEvent(String originID, String type, Object data, Date date, boolean persist) {
		log.debug("newContextEvent(origin={}, type={}, date={})", new Object[]{originID, type, date});

		// Only persisted events take an ID from the counter, so non-persistent events don't use up
		// IDs.
		Long id = persist ? lastID.incrementAndGet() : null;
		ContextEvent event = new ContextEvent(id, data, originID, date, type, getStoreID());

		// non-serialized
		sendContextEventToAllRegisteredHandlers(event, false);

		if (persist) {
			// serialized
			String[] serializedData = serializer.serialize(data);
			ContextEvent serializedEvent = new ContextEvent(id, serializedData, originID, date, type, getStoreID());
			sendContextEventToAllRegisteredHandlers(serializedEvent, true);

			// store serialized ce
			storage.store(false, serializedEvent);
		}
	}

	@Override
	public void newContextEvent(String originID, String type, String[] data, Date date, String contextStoreOriginID) {
		newContextEvent(originID, type, data, date, contextStoreOriginID, true);
	}

	@Override
	public void newContextEvent(String originID, String type, String[] data, Date date, String contextStoreOriginID,
			boolean persist) {
		// The size logged is the length of data[1], so a non-null data array needs at least two
		// elements.
		log.debug("newContextEvent(origin={}, type={}, date={}, csOrigin={}, size={})", new Object[]{originID, type,
				date, contextStoreOriginID, data == null ? 0 : data[1].length()});

		Long id = persist ? lastID.incrementAndGet() : null;
		// An incoming event keeps its foreign contextStoreOriginID and gets a new local ID.
		ContextEvent serializedEvent = new ContextEvent(id, data, originID, date, type, contextStoreOriginID);

		// serialized
		sendContextEventToAllRegisteredHandlers(serializedEvent, true);

		// pass non-serialized complete CE
		try {
			// If deserialization fails, object handlers miss the event, but serialized handlers
			// already have it and it is still stored.
			Object objData = serializer.deserialize(data);
			ContextEvent event = new ContextEvent(id, objData, originID, date, type, contextStoreOriginID);

			// non-serialized
			sendContextEventToAllRegisteredHandlers(event, false);
		} catch (Exception e) {
			log.error("Deserialization of an external ContextEvent failed!", e);
		}

		if (persist) {
			storage.store(false, serializedEvent);
		}
	}

	@Override
	public ContextEvent[] query(String query, Object... params) {
		return storage.query(query, params);
	}

	@Override
	public Iterable<ContextEvent> queryLazy(String query, Object... params) throws UnsupportedOperationException {
		return storage.queryLazy(query, params);
	}

	@Override
	public void activateEventsForHandler(IContextHandler myHandler) {
		deactivatedHandlers.remove(myHandler);
		log.debug(new StringBuilder("activateEventsForHandler(").append(myHandler).append(")").toString());
	}

	@Override
	public void deactivateEventsForHandler(IContextHandler myHandler) {
		deactivatedHandlers.add(myHandler);
		log.debug(new StringBuilder("deactivateEventsForHandler(").append(myHandler).append(")").toString());
	}

	@Override
	public void deregisterContextType(String myType) {
		if (registeredContextTypes.contains(myType)) {
			log.debug(new StringBuilder("deregisterContextType(").append(myType).append(")").toString());
			registeredContextTypes.remove(myType);

			// send message around
			newContextEvent(IContextStore.CONTEXT_STORE_ID, IContextStore.TYPE_DEREGISTERED, myType, new Date(), false);
		}
	}

	@Override
	public boolean isRegisteredContextType(String myType) {
		return registeredContextTypes.contains(myType);
	}

	@Override
	public String[] getRegisteredContextTypes() {
		return registeredContextTypes.toArray(new String[0]);
	}

	@Override
	public void registerContextType(String myType) {
		if (!registeredContextTypes.contains(myType)) {
			log.debug(new StringBuilder("registerContextType(").append(myType).append(")").toString());
			registeredContextTypes.add(myType);

			// send message around
			newContextEvent(IContextStore.CONTEXT_STORE_ID, IContextStore.TYPE_REGISTERED, myType, new Date(), false);
		}
	}

	@Override
	public void deregisterHandlerForContextType(IContextHandler handler, String contextType) {
		// Throws NullPointerException when the handler was never registered.
		registeredHandlers.get(handler).removeType(contextType);
		log.debug(String.format("deregisterHandlerForContextType(%s, %s)", handler, contextType));
	}

	/**
	 * 
	 * @param cev
	 * @param serialized
	 *            if cev is in a serialized form
	 */
	private void sendContextEventToAllRegisteredHandlers(ContextEvent cev, boolean serialized) {
		// shortcuts
		List<IContextHandler> concernedHandlers = new LinkedList<IContextHandler>();
		// An event's type is registered on first sight, and that registration sends a
		// TYPE_REGISTERED event through this same method.
		String contextType = cev.getType();

		// get all active handlers with correct type and matching serialization form
		synchronized (registeredHandlers) {
			for (RegisteredHandler rH : registeredHandlers.values()) {
				boolean isSerializedHandler = rH.getContextHandler() instanceof ISerializedContextHandler;
				// A handler gets only the form it asks for: ISerializedContextHandler instances
				// get the serialized event, all others get objects.
				if (serialized == isSerializedHandler && rH.listensOnType(contextType)) {
					if (!deactivatedHandlers.contains(rH.getContextHandler())) {
						concernedHandlers.add(rH.getContextHandler());
					}
				}
			}
		}

		// register type
		if (!registeredContextTypes.contains(contextType)) {
			registerContextType(contextType);
		}

		// push the context event to all listening handlers
		for (final IContextHandler handler : concernedHandlers) {
			handlerWorkers.execute(new Runnable() {
				@Override
				public void run() {
					handler.handleContextEvent(cev);
				}
			});
		}
	}

	@Override
	public String[] getHandlersRegisteredContextTypes(IContextHandler handler) {
		// Throws NullPointerException when the handler is not registered.
		return registeredHandlers.get(handler).getTypes();
	}

	@Override
	public String getStoreID() {
		return storeID;
	}

	public ISerializationHandler getSerializationHandler() {
		return serializer;
	}

	@Override
	public IContextStorage getStorage() {
		return storage;
	}

	private static class RegisteredHandler {

		Set<String> typeList;
		IContextHandler contextHandler = null;

		RegisteredHandler(IContextHandler contextHandler, String[] typeList) {
			this.contextHandler = contextHandler;
			// A null typeList only sizes the set to 16 and adds no types, so the handler gets
			// nothing.
			this.typeList = Collections
					.synchronizedSet(new LinkedHashSet<String>(typeList == null ? 16 : typeList.length));
			addTypes(typeList);
		}

		IContextHandler getContextHandler() {
			return contextHandler;
		}

		boolean listensOnType(String type) {
			// TYPE_ALL in the set matches every type.
			if (typeList.contains(type) || typeList.contains(IContextStore.TYPE_ALL)) {
				return true;
			}
			return false;
		}

		String[] getTypes() {
			return typeList.toArray(new String[typeList.size()]);
		}

		void addTypes(String[] typeList) {
			if (typeList != null) {
				for (String type : typeList) {
					this.typeList.add(type);
				}
			}
		}

		void removeType(String type) {
			typeList.remove(type);
		}
	}

}
