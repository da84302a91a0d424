package com.brirotra.osami.contextstore.storage.jdbc;

/**
 * Generic ContextStore DB-SQL for use with JDBC Connections
 */
public abstract class GenericJDBCDialect implements IJDBCDialect {

  // Validate table exists
  private static final String TABLE_EXISTS = new StringBuilder("SELECT * FROM ").append(TABLE_NAME).append(" WHERE 1 = 0")
      .toString();

  // Insert Context Event
  private static final String INSERT_CONTEXT_EVENT = String.format(
      "INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s) VALUES(?,?,?,?,?,?,?)", TABLE_AND_COLS.toArray());

  // Load Context Event
  private static final String LOAD_CONTEXT_EVENT = new StringBuilder("SELECT * FROM ").append(TABLE_NAME)
      .append(" WHERE id = ?").toString();

  // Delete Context Event
  private static final String DELETE_CONTEXT_EVENT = new StringBuilder("DELETE FROM ").append(TABLE_NAME)
      .append(" WHERE id = ?").toString();

  // Query Last ID
  private static final String QUERY_LAST_ID = new StringBuilder("SELECT MAX(").append(COL_ID).append(") FROM ")
      .append(TABLE_NAME).toString();

  /**
   * Default constructor for subclasses
   */
  public GenericJDBCDialect() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.brirotra.osami.contextstore.storage.jdbc.IJDBCDialect#tableExists()
   */
  @Override
  public String tableExists() {
    // The WHERE 1 = 0 clause never matches a row, so the query only fails when the table is
    // missing.
    return TABLE_EXISTS;
  }

  /**
   * Builds a {@code "CREATE TABLE..."} string based on configured types
   * 
   * @param colTypes
   *          - the configured types
   * @return the {@code "CREATE TABLE..."} string
   */
  protected String createTable(final String[] colTypes) {
    // colTypes must have at least as many entries as COLS, or indexing throws
    // ArrayIndexOutOfBoundsException.
    final String[] cols = COLS.toArray(new String[COLS.size()]);
    final StringBuilder createTable = new StringBuilder("CREATE TABLE ").append(TABLE_NAME).append("(");
    for (int i = 0; i < cols.length; i++) {
      // The first column gets no leading comma. For example, with columns id and name and types
      // "BIGINT PRIMARY KEY" and "VARCHAR(255)", this builds " id BIGINT PRIMARY KEY, name
      // VARCHAR(255)".
      createTable.append(String.format("%s %s %s", i == 0 ? "" : ",", cols[i], colTypes[i]));
    }
    createTable.append(")");
    return createTable.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.brirotra.osami.contextstore.storage.jdbc.IJDBCDialect#dropTable()
   */
  @Override
  public String dropTable() {
    return new StringBuilder("DROP TABLE ").append(TABLE_NAME).toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.brirotra.osami.contextstore.storage.jdbc.IJDBCDialect#insertContextEvent()
   */
  @Override
  public String insertContextEvent() {
    return INSERT_CONTEXT_EVENT;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.brirotra.osami.contextstore.storage.jdbc.IJDBCDialect#loadContextEvent()
   */
  @Override
  public String loadContextEvent() {
    return LOAD_CONTEXT_EVENT;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.brirotra.osami.contextstore.storage.jdbc.IJDBCDialect#deleteContextEvent()
   */
  @Override
  public String deleteContextEvent() {
    return DELETE_CONTEXT_EVENT;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.brirotra.osami.contextstore.storage.jdbc.IJDBCDialect#loadContextEvents(int)
   */
  @Override
  public String loadContextEvents(final int idsCount) throws UnsupportedOperationException {
    // The number of placeholders must equal the number of ids bound. For example, idsCount 3 gives
    // "... IN (?,?,?)".
    return new StringBuilder("SELECT * FROM ").append(TABLE_NAME).append(" WHERE ").append(COL_ID).append(" IN (")
        .append(idParams(idsCount)).append(")").toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.brirotra.osami.contextstore.storage.jdbc.IJDBCDialect#queryLastID()
   */
  @Override
  public String queryLastID() {
    // Returns a single row holding the largest id, which is SQL NULL when the table is empty.
    return QUERY_LAST_ID;
  }

  /**
   * Generates the {@code ?} separated by {@code ,} delimiter {@link String} based
   * on the given parameter {@code idsCount}
   * 
   * @param idsCount
   *          - the number of {@code ?} to create
   * @return the string of {@code ?} separated by {@code ,} delimiter.
   */
  protected static String idParams(final int idsCount) {
    // Capacity is one character per "?" plus one per comma, so 3 gives 5 for "?,?,?". An idsCount
    // of 0 gives capacity -1, which makes the StringBuilder throw NegativeArraySizeException.
    final StringBuilder idParams = new StringBuilder(idsCount * 2 - 1);
    for (int i = 0; i < idsCount; i++) {
      idParams.append(i == 0 ? "?" : ",?");
    }
    return idParams.toString();
  }
}
