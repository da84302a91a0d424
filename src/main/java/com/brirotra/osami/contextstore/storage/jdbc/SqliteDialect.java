/*
 * Gives the generic JDBC dialect the SQLite driver class and the column types it needs to build
 * the table.
 */
package com.brirotra.osami.contextstore.storage.jdbc;

public class SqliteDialect extends GenericJDBCDialect {

    private static final String DRIVER = "org.sqlite.JDBC";

    @Override
    public String driver() {
        return DRIVER;
    }

    @Override
    public String createTable() {
        // Built anew on each call; the last column, TIMESTAMP in the other dialects, is declared
        // INTEGER here.
        String[] colTypes = new String[]{
            "INTEGER PRIMARY KEY",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "INTEGER"
        };
        return createTable(colTypes);
    }
}
