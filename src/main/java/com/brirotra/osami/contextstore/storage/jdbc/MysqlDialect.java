/*
 * Gives the generic JDBC dialect the MySQL driver class and the column types it needs to build the
 * table.
 */
package com.brirotra.osami.contextstore.storage.jdbc;

public class MysqlDialect extends GenericJDBCDialect {

    private static final String DRIVER = "com.mysql.jdbc.Driver";

    @Override
    public String driver() {
        return DRIVER;
    }

    /**
     * Same seven-column order as the other dialects, where only the fifth column uses unbounded
     * TEXT.
     */
    private static final String[] COL_TYPES = new String[]{
        "BIGINT PRIMARY KEY",
        "VARCHAR(512)",
        "VARCHAR(512)",
        "VARCHAR(512)",
        "TEXT",
        "VARCHAR(512)",
        "TIMESTAMP"
    };

    @Override
    public String createTable() {
        return createTable(COL_TYPES);
    }
}
