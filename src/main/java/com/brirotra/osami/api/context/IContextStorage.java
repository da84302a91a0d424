package com.brirotra.osami.api.context;

import java.util.List;

/**
 * Storage engine behind a context store, which loads, queries, stores and deletes events by id or
 * by query.
 */
public interface IContextStorage {
	
	/**
	 * Load a ContextEvent from the storage engine
	 * 
	 * @param id
	 * @return result
	 */
	public ContextEvent load(Long id);

	/**
	 * Load ContextEvents from the storage engine
	 * 
	 * @param ids
	 * @return result
	 */
	public ContextEvent[] load(List<Long> ids);
	
	/**
	 * 
	 * @param ids
	 * @return
	 * @throws UnsupportedOperationException
	 */
	public Iterable<ContextEvent> loadLazy(List<Long> ids)
			throws UnsupportedOperationException;

	/**
	 * Note that query format is specific to the underlying storage engine.
	 * Consult the documentation if in doubt.
	 * 
	 * @param query
	 * @param queryParameters
	 * @return result
	 */
	public ContextEvent[] query(String query, Object... queryParameters);
	
	/**
	 * The implementation doesn't have to support this operation.
	 * 
	 * @param query
	 * @param queryParameters
	 * @return
	 * @throws UnsupportedOperationException
	 */
	public Iterable<ContextEvent> queryLazy(String query,
			Object... queryParameters) throws UnsupportedOperationException;

	/**
	 * Note that cev.getContextStoreOriginID() and cev.getID() (if not null) may have changed!
	 * 
	 * @param ce
	 */
	public void store(ContextEvent ce);
	
	/**
	 * Delete from the underlying storage engine
	 * 
	 * @param id
	 */
	public void delete(Long id);

	/**
	 * Delete from the underlying storage engine
	 * 
	 * @param ids
	 */
	public void delete(List<Long> ids);

	/**
	 * Delete from the underlying storage engine
	 * 
	 * @param query
	 * @param queryParameters
	 */
	public void delete(String query, Object... queryParameters);

}
