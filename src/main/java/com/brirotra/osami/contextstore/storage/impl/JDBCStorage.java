/*
 * Persists ContextEvents in one database table over a single JDBC Connection, with an IJDBCDialect
 * supplying the SQL and the driver class. Construction resolves the dialect, connects and prepares
 * the table according to autodrop. store queues inserts on one worker thread, while deletes and
 * queries run on the caller's thread. deletedIds links the two, so a delete that finds no row yet
 * cancels the matching pending insert. Reads go through IteratorImpl, which turns result rows back
 * into ContextEvents.
 */
package com.brirotra.osami.contextstore.storage.impl;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.contextstore.storage.DBConstants;
import com.brirotra.osami.contextstore.storage.SerializedContextStorage;
import com.brirotra.osami.contextstore.storage.jdbc.IJDBCDialect;
import com.brirotra.osami.contextstore.util.NamedThreadFactory;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JDBCStorage extends SerializedContextStorage implements DBConstants {

	public static final String CONFIG_URL = "storage.jdbc.url";
	public static final String CONFIG_AUTODROP = "storage.jdbc.autodrop";
	public static final String CONFIG_USERNAME = "storage.jdbc.username";
	public static final String CONFIG_PASSWORD = "storage.jdbc.password";
	
	private static final String DIALECTS_PACKAGE = IJDBCDialect.class.getPackage().getName();

	private final Logger log = LoggerFactory.getLogger(JDBCStorage.class);

	/**
	 * Value returned by the dialect's last-id query at startup. It stays 0 when the table was
	 * created fresh or the query returned no row.
	 */
	private long lastID = 0l;
	private final IJDBCDialect dialect;
	/**
	 * Ids whose delete matched no row. A queued store for such an id is skipped once, and the id
	 * is removed.
	 */
	private final Set<Long> deletedIds;
	private final Connection conn;
	private final ExecutorService dbWorker;
	private final boolean autodrop;
	
	/**
	 * Takes the second colon-separated URL segment, lower-cases it and capitalises its first
	 * letter. For example, "jdbc:derby:memory:db" yields DIALECTS_PACKAGE + ".DerbyDialect", which
	 * needs a no-argument constructor. A URL without a colon or an unknown class ends in a
	 * RuntimeException.
	 */
	private static IJDBCDialect getDialectInstanceForUrl(String jdbcUrl) {
		try {
			String dialectClass = jdbcUrl.split(":")[1].toLowerCase();
			dialectClass = DIALECTS_PACKAGE + "."
					+ Character.toUpperCase(dialectClass.charAt(0)) + dialectClass.substring(1) + "Dialect";

			System.err.println(dialectClass);
			
			return (IJDBCDialect) Class.forName(dialectClass).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * new JDBCStorage using the supplied JDBC-Properties to connect to the DB.
	 * Make sure, that your specific JDBC driver is in your classpath.
	 * 
	 * @param dialect
	 * @param jdbcProps
	 */
	public JDBCStorage(IJDBCDialect dialect, Properties jdbcProps) {
		// A missing autodrop property parses as false. A missing username makes the main
		// constructor connect without credentials.
		this(dialect, 
			jdbcProps.getProperty(CONFIG_URL), 
			jdbcProps.getProperty(CONFIG_USERNAME), 
			jdbcProps.getProperty(CONFIG_PASSWORD), 
			Boolean.parseBoolean(jdbcProps.getProperty(CONFIG_AUTODROP)));
	}
	
	/**
	 * new JDBCStorage using the supplied JDBC-Properties to connect to the DB.
	 * JDBCStorage will automatically guess which dialect to use from the JDBC-Url
	 * Make sure, that your specific JDBC driver is in your classpath.
	 * 
	 * @param jdbcProps
	 */
	public JDBCStorage(Properties jdbcProps) {
		this(getDialectInstanceForUrl(jdbcProps.getProperty(CONFIG_URL)), jdbcProps);
	}

	/**
	 * new JDBCStorage using the suppied JDBC-Url as connection url.
	 * JDBCStorage will automatically guess which dialect to use from the JDBC-Url
	 * Make sure, that your specific JDBC driver is in your classpath.
	 * 
	 * @param jdbcUrl
	 * @param autodrop
	 */
	public JDBCStorage(String jdbcUrl, boolean autodrop) {
		this(getDialectInstanceForUrl(jdbcUrl), jdbcUrl, null, null, autodrop);
	}
	
	/**
	 * new JDBCStorage using the suppied JDBC-Url as connection url, credentials are used to authenticate.
	 * JDBCStorage will automatically guess which dialect to use from the JDBC-Url
	 * Make sure, that your specific JDBC driver is in your classpath.
	 * 
	 * @param jdbcUrl
	 * @param autodrop
	 */
	public JDBCStorage(String jdbcUrl, String jdbcUsername, String jdbcPassword, boolean autodrop) {
		this(getDialectInstanceForUrl(jdbcUrl), jdbcUrl, jdbcUsername, jdbcPassword, autodrop);
	}
	
	/**
	 * new JDBCStorage using the suppied JDBC-Url as connection url.
	 * Make sure, that your specific JDBC driver is in your classpath.
	 * 
	 * @param dialect
	 * @param jdbcUrl
	 * @param autodrop
	 */
	public JDBCStorage(IJDBCDialect dialect, String jdbcUrl, boolean autodrop) {
		this(dialect, jdbcUrl, null, null, autodrop);
	}

	/**
	 * new JDBCStorage using the suppied JDBC-Url as connection url, credentials are used to authenticate.
	 * Make sure, that your specific JDBC driver is in your classpath.
	 * 
	 * @param dialect
	 * @param jdbcUrl
	 * @param jdbcUsername
	 * @param jdbcPassword
	 * @param autodrop
	 */
	public JDBCStorage(IJDBCDialect dialect, String jdbcUrl, String jdbcUsername, String jdbcPassword, boolean autodrop) {
		// Every failure, including a missing driver class or an SQLException from initTable, is
		// rethrown as a RuntimeException. An instance therefore only exists once the connection is
		// open and the table is ready.
		try {
			this.dialect = dialect;
			this.autodrop = autodrop;

			log.info("Initializing JDBC storage for ContextEvents [dialect: {}, url: {}, autodrop: {}",
					dialect.getClass().getName(), jdbcUrl, autodrop);

			Class.forName(dialect.driver());
			
			if(jdbcUsername == null) {
				this.conn = DriverManager.getConnection(jdbcUrl);
			} else {
				this.conn = DriverManager.getConnection(jdbcUrl, jdbcUsername, jdbcPassword);
			}
			
			// Synchronised because delete adds ids on caller threads while the worker thread
			// removes them in store.
			this.deletedIds = Collections.synchronizedSet(new TreeSet<Long> ());
			try {
				initTable();
			} catch (SQLException e) {
				// The connection is closed before rethrowing, so a failed table setup does not
				// leave it open.
				conn.close();
				throw e;
			}
			// This single worker runs the inserts queued by store one at a time, in the order they
			// were submitted.
			this.dbWorker = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("JDBCStorage", false));
		} catch (Throwable t) {
			throw new RuntimeException("JDBCStorage as storage for ContextEvents could not be initialized", t);
		}
	}

	/**
	 * The dialect's probe statement serves as the test. If it executes, the table exists; any
	 * SQLException means it does not.
	 */
	private boolean tableExists() throws SQLException {
		Statement stmt = null;
		try {
			stmt = this.conn.createStatement();
			stmt.execute(dialect.tableExists());
		} catch (SQLException e) {
			return false;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return true;
	}

	/**
	 * Autodrop with an existing table drops and recreates it, and autodrop without a table only
	 * creates it. Without autodrop, a missing table is created and lastID stays 0. An existing
	 * table keeps its rows, and lastID is read from it.
	 */
	private void initTable() throws SQLException {
		boolean tableExists = tableExists();

		if (autodrop && tableExists) {
			dropTable();
		}

		if (autodrop || !tableExists) {
			createTable();
		}

		if (!autodrop && tableExists) {
			queryLastID();
		}
	}

	/**
	 * Errors are only logged and not rethrown, so initTable continues with createTable either way.
	 */
	private void dropTable() {
		Statement stmt = null;
		try {
			try {
				stmt = this.conn.createStatement();
				String dropSql = dialect.dropTable();
				
				log.info("Autop-dropping ContextStore table: " + dropSql);

				stmt.execute(dropSql);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException e) {
			log.error("ContextStore table was not dropped!", e);
		}
	}

	private void createTable() throws SQLException {
		Statement stmt = null;
		try {
			stmt = this.conn.createStatement();
			String createSql = dialect.createTable();
			
			log.info("Creating ContextStore table: " + createSql);
			
			stmt.execute(createSql);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Returns at once and the insert runs later on the worker thread. Callers cannot see whether
	 * it succeeded, because SQL errors are only logged.
	 */
	@Override
	public void store(final boolean serialize, final ContextEvent context) {
		dbWorker.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// remove both checks and clears the mark. For example, store for id 42 is
					// queued, then delete(42) runs first and finds no row, so 42 is recorded. The
					// worker later removes 42 and returns without inserting.
					if (deletedIds.remove(context.getID())) {
						return;
					}
					
					// With serialize set, the serializer produces a pair of data class and
					// payload. Otherwise getData must already be such a String array or null.
					String[] serializedData = serialize ? 
							serializer.serialize(context.getData())
							: (String[]) context.getData();
	
					PreparedStatement insertStmt = conn.prepareStatement(dialect.insertContextEvent());
	
					try {
						// Positions must match the placeholders of dialect.insertContextEvent(): 1
						// id, 2 origin id, 3 type, 4 data class, 5 data, 6 context-store origin
						// id, 7 timestamp.
						insertStmt.setLong(1, context.getID());
						insertStmt.setString(2, context.getOriginID());
						insertStmt.setString(3, context.getType());
						insertStmt.setString(6, context.getContextStoreOriginID());
						insertStmt.setTimestamp(7, new Timestamp(context.getTimestamp().getTime()));
	
						if (serializedData != null) {
							insertStmt.setString(4, serializedData[0]);
							insertStmt.setCharacterStream(5, new StringReader(serializedData[1]), serializedData[1].length());
						} else {
							insertStmt.setString(4, null);
							insertStmt.setString(5, null);
						}
	
						insertStmt.executeUpdate();
					} finally {
						if (insertStmt != null) {
							insertStmt.close();
						}
					}
				} catch (SQLException e) {
					log.error("Persisting of ContextEvent failed!", e);
				}
			}
		});
	}

	/**
	 * Runs synchronously, unlike store. An update count of zero means the row has not been
	 * inserted yet, so the id is recorded for the worker to skip.
	 */
	public void delete(Long contextId) {
		try (PreparedStatement stmt = conn.prepareStatement(dialect.deleteContextEvent())) {
			stmt.setLong(1, contextId);

			if (stmt.executeUpdate() <= 0) {
				deletedIds.add(contextId);
			}
		} catch (SQLException e) {
			log.error("ContextEvent deletion request failed", e);
		}
	}

	public void delete(List<Long> contextIds) {
		for (Long contextId : contextIds) {
			delete(contextId);
		}
	}
	
	/**
	 * Only the prefix is checked, case-insensitively, so leading spaces fail the check. SQL errors
	 * are logged, not thrown.
	 */
	public void delete(String query, Object... params) {
		if(!query.toLowerCase().startsWith("delete from")) {
			throw new IllegalArgumentException("A deletion-query must be actually a DELETE FROM SQL query.");
		}
		
		try (PreparedStatement stmt = parametrizedStatement(query, params)) {
			stmt.execute();
		} catch (SQLException e) {
			log.error("ContextEvent deletion request failed", e);
		}
	}

	/**
	 * Each iterator() call creates a fresh IteratorImpl, so iterating the result twice executes
	 * the query twice.
	 */
	@Override
	public Iterable<ContextEvent> queryLazy(final boolean deserialize, final String query, final Object... params) {
		return new Iterable<ContextEvent>() {

			@Override
			public Iterator<ContextEvent> iterator() {
				return new IteratorImpl(deserialize, query, params);
			}
		};
	}

	@Override
	public ContextEvent[] query(final boolean deserialize, final String query, final Object... params) {
		return IteratorUtil.toArray(new IteratorImpl(deserialize, query, params));
	}

	/**
	 * The dialect is asked for one statement taking all ids as parameters. If it throws
	 * UnsupportedOperationException, the fallback chains one single-id query per id.
	 */
	@Override
	public Iterable<ContextEvent> loadLazy(final boolean deserialize, final List<Long> contextIds) {
		try {
			return queryLazy(deserialize, dialect.loadContextEvents(contextIds.size()), contextIds.toArray());
		} catch (UnsupportedOperationException e) {
			return new Iterable<ContextEvent>() {
				
				@Override
				public Iterator<ContextEvent> iterator() {
					List<Iterator<ContextEvent>> loaded = new ArrayList<Iterator<ContextEvent>>();
					for (Long contextId : contextIds) {
						loaded.add(new IteratorImpl(deserialize, dialect.loadContextEvent(), contextId));
					}
					return new IteratorUtil.ChainedIterator<ContextEvent>(loaded);
				}
			};
		}
	}

	@Override
	public ContextEvent[] load(boolean deserialize, List<Long> contextIds) {
		try {
			return query(deserialize, dialect.loadContextEvents(contextIds.size()), contextIds.toArray());
		} catch (UnsupportedOperationException e) {
			// Ids without a row are dropped, so the result can be shorter than contextIds.
			List<ContextEvent> loaded = new ArrayList<ContextEvent>();
			for (Long contextId : contextIds) {
				ContextEvent ev = load(deserialize, contextId);
				if(ev != null) {
					loaded.add(ev);
				}
			}
			
			return loaded.toArray(new ContextEvent[loaded.size()]);
		}
	}

	@Override
	public ContextEvent load(boolean deserialize, final Long contextId) {
		ContextEvent[] cev = query(deserialize, dialect.loadContextEvent(), contextId);
		if (cev.length >= 1) {
			return cev[0];
		} else {
			return null;
		}
	}

	/**
	 * Binds params to positions 1..n with setObject. The caller must close the returned statement.
	 */
	private PreparedStatement parametrizedStatement(String query, Object... params) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(query);

		for (int i = 0; i < params.length; i++) {
			stmt.setObject(i + 1, params[i]);
		}

		return stmt;
	}

	/**
	 * Resolves each COLS name to its index. findColumn throws an SQLException if the query omits
	 * one of them.
	 */
	private static Map<String, Integer> columnIndexesForContextEvents(ResultSet rs) throws SQLException {
		Map<String, Integer> cols = new HashMap<String, Integer> ();
		for (String col : COLS) {
			cols.put(col, rs.findColumn(col));
		}
		return cols;
	}

	/**
	 * Only the first column of the first row is read, and closing the statement also closes the
	 * ResultSet.
	 */
	private void queryLastID() throws SQLException {
		Statement stmt = null;

		try {
			stmt = this.conn.createStatement();
			stmt.execute(dialect.queryLastID());
			ResultSet rs = stmt.getResultSet();

			if (rs.next()) {
				this.lastID = rs.getLong(1);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	@Override
	public Long retrieveLastID() {
		return this.lastID;
	}

	/**
	 * Holds the statement, rows and column indexes of one query execution. SQLExceptions are
	 * wrapped in IteratorException.
	 */
	private class IteratorImpl extends IteratorUtil.RowIterator {

		private PreparedStatement stmt;
		private ResultSet rows;
		private Map<String, Integer> cols;

		protected IteratorImpl(boolean deserialize, String query, Object... params) {
			super(JDBCStorage.this.log, deserialize, query, params);
		}

		@Override
		protected void initialize() throws IteratorUtil.RowIterator.IteratorException {
			try {
				this.stmt = parametrizedStatement(this.query, this.params);
				this.rows = this.stmt.executeQuery();
				this.cols = columnIndexesForContextEvents(this.rows);
			} catch (SQLException e) {
				throw new IteratorUtil.RowIterator.IteratorException(e);
			}
		}

		@Override
		protected boolean moveNext() throws IteratorUtil.RowIterator.IteratorException {
			try {
				return this.rows.next();
			} catch (SQLException e) {
				throw new IteratorUtil.RowIterator.IteratorException(e);
			}
		}

		@Override
		protected ContextEvent loadContextEvent() throws IteratorUtil.RowIterator.IteratorException {
			try {
				Long id = this.rows.getLong(this.cols.get(COL_ID));

				String originID = this.rows.getString(this.cols.get(COL_ORIGINID));
				String ctxstoreID = this.rows.getString(this.cols.get(COL_CTXSTORE_ID));
				String type = this.rows.getString(this.cols.get(COL_TYPE));

				Date timestamp = new Date(this.rows.getTimestamp(this.cols.get(COL_TIMESTAMP)).getTime());

				String[] sdata = new String[] {
						this.rows.getString(this.cols.get(COL_DATA_CLASS)),
						this.rows.getString(this.cols.get(COL_DATA))
				};

				Object data = null;

				// A null data-class column gives null data. Otherwise deserialize chooses between
				// the rebuilt object and the raw string pair.
				if (sdata[0] != null) {
					data = this.deserialize ? serializer.deserialize(sdata) : sdata;
				}

				return new ContextEvent(id, data, originID, timestamp, type, ctxstoreID);
			} catch (SQLException e) {
				throw new IteratorUtil.RowIterator.IteratorException(e);
			}
		}
		
		/**
		 * Closing the statement also closes its ResultSet. Close errors are ignored.
		 */
		@Override
		protected void close() {
			try {
				if(this.stmt != null) {
					this.stmt.close();
				}
			} catch (SQLException e) {
			}
		}
		
		@Override
		protected void finalize() throws Throwable {
			close();
			super.finalize();
		}
	}
}
