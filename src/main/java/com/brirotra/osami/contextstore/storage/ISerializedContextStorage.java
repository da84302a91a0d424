package com.brirotra.osami.contextstore.storage;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextStorage;
import com.brirotra.osami.contextstore.serialization.ISerializationHandler;

import java.util.List;

/**
 * A storage interface that can store non-serializable objects.
 * 
 */
public interface ISerializedContextStorage extends IContextStorage {
	
	/**
	 * Stores a context event.
	 * @param store
	 * 		<code>true</code> to force a synchronous storage operation (not all 
	 * 		storage implementations will support this)
	 * @param context
	 * 		the context event to store
	 */
	public void store(boolean store, ContextEvent context);
	
	/**
	 * Try to load a context event from this storage implementation.
	 * 
	 * @param wait
	 * 		set to <code>false</code> to get the result of this method directly
	 * @return
	 * 		the loaded context
	 * @throws IllegalArgumentException
	 * 		if no context event with the contextID has been found
	 */
	public ContextEvent load(boolean wait, Long contextID);
	
	/**
	 * Like <code>load(contextIDs, wait)</code> without notification for received 
	 * context events.
	 * 
	 * @param wait
	 * 		set to <code>false</code> to get the result of this method directly
	 * @return
	 * 		the loaded context event list
	 * @throws IllegalArgumentException
	 * 		if no context event with the contextID has been found
	 */
	public ContextEvent[] load(boolean wait, List<Long> contextIDs);
	
	/**
	 * Performs a native DB query to retrieve context events from the recent
	 * history.
	 * <br><br>
	 * The context events are sent only to the producer that triggered the query.
	 * 
	 * @param wait
	 * 		set to <code>false</code> to get the result of this method directly
	 * @param query
	 * 		the query in the native format of the DB; this is most important
	 * 		if you exchange the storage implementation
	 * @param binds
	 * 		a list of bind vars for the query (e.g., bind variables in JDBC)
	 * 
	 * @return
	 * 		the context events that match the query
	 */
	public ContextEvent[] query(boolean wait, String query, Object ... binds);
	
	/**
	 * Lazy versions of {@link #load(List)} returning an iterator automatically 
	 * fetching context event objects for ID's from the DB.
	 * 
	 * @param wait
	 * 		set to <code>false</code> to get the result of this method directly
	 * @param contextIDs
	 * 		a list of context ID's referencing the json strings in the DB
	 * @return
	 * 		an iterator that automatically fetches context event objects from
	 * 		the storage when the user navigates through the iterator.
	 * 		Close or manual release the iterator to release all resources.
	 * @throw UnsupportedException
	 * 		if the storage implementation doesn't support lazy loading because
	 * 		the storage and iterator lifecycles are interlinked
	 */
	public Iterable<ContextEvent> loadLazy(boolean wait, List<Long> contextIDs)
			throws UnsupportedOperationException;
	
	/**
	 * Lazy version of {@link #query(String, Object...)} returning an iterator
	 * automatically fetching context event objects for ID's from the DB.
	 * 
	 * @param wait
	 * 		set to <code>false</code> to get the result of this method directly
	 * @param query
	 * 		the query in the native format of the DB; this is most important
	 * 		if you exchange the storage implementation; note that "SELECT ID" is 
	 * 		not allowed for queries
	 * @param binds
	 * 		a list of bind vars for the query (e.g., bind variables in JDBC)
	 * @return
	 * 		an iterator that automatically fetches context event objects from
	 * 		the storage when the user navigates through the iterator.
	 * 		Close or manual release the iterator to release all resources.
	 * @throw UnsupportedException
	 * 		if the storage implementation doesn't support lazy loading because
	 * 		the storage and iterator lifecycles are interlinked
	 */
	public Iterable<ContextEvent> queryLazy(boolean wait, String query, Object ... binds)
		throws UnsupportedOperationException;
	
	/**
	 * Sets a custom serialization handler used by the storage implementation
	 * to transform the data.
	 * @param serializer
	 * 		the new serialization handler to use
	 */
	public void setSerializer(ISerializationHandler serializer);
	
	/**
	 * A direct query ignoring the storage cache if possible, so the storage
	 * performs a DB/IO query.
	 * @return
	 * 		the maximum stored value known to the storage
	 */
	public Long retrieveLastID();
}
