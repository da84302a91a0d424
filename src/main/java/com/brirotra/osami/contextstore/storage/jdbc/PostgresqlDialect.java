/*
 * Gives the generic JDBC dialect the PostgreSQL driver class and the column types it needs to
 * build the table.
 */
package com.brirotra.osami.contextstore.storage.jdbc;

public class PostgresqlDialect extends GenericJDBCDialect {

    private static final String DRIVER = "org.postgresql.Driver";

    @Override
    public String driver() {
        return DRIVER;
    }

    /**
     * Unsized VARCHAR for the five string columns, kept in the same order as the other dialects.
     */
    private static final String[] COL_TYPES = new String[]{
        "BIGINT PRIMARY KEY",
        "VARCHAR",
        "VARCHAR",
        "VARCHAR",
        "VARCHAR",
        "VARCHAR",
        "TIMESTAMP"
    };

    @Override
    public String createTable() {
        return createTable(COL_TYPES);
    }
}
