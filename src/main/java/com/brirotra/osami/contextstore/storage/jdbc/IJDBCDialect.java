package com.brirotra.osami.contextstore.storage.jdbc;

import com.brirotra.osami.contextstore.storage.DBConstants;

/**
 * The ContextStore SQL Dialect for a JDBC friendly representation of the
 * ContextStore DB
 */
public interface IJDBCDialect extends DBConstants {

  /**
   * Returns the driver name for initialization
   * 
   * @return the driver name
   */
  String driver();

  /**
   * Returns query for querying last ID in table
   * 
   * @return the SQL string
   */
  String queryLastID();

  /**
   * Returns string for testing if table already exists
   * 
   * @return the testing string
   */
  String tableExists();

  /**
   * Creates string to create the ContextEvent table, this string can overwrite
   * default return value in {@code super#createTable} if a specific SQL type is
   * required for implementation
   * 
   * @return the DDL query to create the ContextEvent table.
   */
  String createTable();

  /**
   * Returns string to drop the ContextEvent table
   * 
   * @return the DDL query to drop the ContextEvent table.
   */
  String dropTable();

  /**
   * Returns prepared string to insert a ContextEvent
   * 
   * @return the string to insert a ContextEvent
   */
  String insertContextEvent();

  /**
   * Returns prepared string to load the stored context events with the given ids
   * 
   * @param idsCount
   *          - the number of ids to load
   * @return the string to load the ContextEvents with the given ids
   * @throws UnsupportedOperationException
   *           if not implemented
   */
  String loadContextEvents(int idsCount) throws UnsupportedOperationException;

  /**
   * Returns prepared string to load a single ContextEvent by ID
   * 
   * @return the string to load a single ContextEvent
   */
  String loadContextEvent();

  /**
   * Returns prepared string to delete a single ContextEvent by ID
   * 
   * @return the string to delete a ContextEvent
   */
  String deleteContextEvent();
}
