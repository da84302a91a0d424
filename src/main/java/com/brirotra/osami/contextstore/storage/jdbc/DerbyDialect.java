package com.brirotra.osami.contextstore.storage.jdbc;

import java.io.File;

/**
 * Derby SQL dialect for ContextStore representing default dialect for database
 * driver {@code org.apache.derby.jdbc.EmbeddedDriver}
 */
public class DerbyDialect extends GenericJDBCDialect {

  // Derby Default DB Path
  private static File DEFAULT_DB_PATH;

  // Default URL
  public static final String DEFAULT_URL;

  // DB Driver
  private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

  // Column Types OVERWRITE
  private static final String[] COL_TYPES;

  static {
    // The Windows store lives under APPDATA and elsewhere under a hidden folder in the user's home
    // directory.
    if (System.getProperty("os.name").startsWith("Windows")) { // On Windows
      DEFAULT_DB_PATH = new File(System.getenv("APPDATA"), "ContextStore");
    } else { // On Unix and Unix-like environments
      DEFAULT_DB_PATH = new File(System.getProperty("user.home"), ".ContextStore");
    }
    // create=true makes Derby create the database on first connect, so no separate setup step is
    // needed.
    DEFAULT_URL = String.format("jdbc:derby:%s;create=true;user=osami;password=osami", DEFAULT_DB_PATH);
  }

  static {
    // Column types are matched to COLS by index in createTable, so order and count must follow
    // COLS.
    COL_TYPES = new String[] { "BIGINT PRIMARY KEY", "VARCHAR(255)", "VARCHAR(255)", "VARCHAR(255)", "CLOB",
        "VARCHAR(255)", "TIMESTAMP" };
  }

  public DerbyDialect() {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.brirotra.osami.contextstore.storage.jdbc.IJDBCDialect#driver()
   */
  @Override
  public String driver() {
    return DRIVER;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.brirotra.osami.contextstore.storage.jdbc.GenericJDBCDialect#createTable()
   */
  @Override
  public String createTable() {
    // Uses the Derby column types in place of any generic ones.
    return createTable(COL_TYPES);
  }

}
