package com.brirotra.osami.api.context;

/**
 * The contextstore API for querying.
 * 
 */
public interface IContextQuery {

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

}
