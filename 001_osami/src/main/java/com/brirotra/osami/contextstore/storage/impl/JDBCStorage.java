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

/**
 * Storage that persists {@link ContextEvent ContextEvents} at a relational database referenced by a jdbc connection
 * string. Serialized {@link ContextEvent ContextEvent} data is stored as part of the row as {@link String}.
 * 
 */
public final class JDBCStorage extends SerializedContextStorage implements DBConstants {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	public static final String CONFIG_URL = "storage.jdbc.url";

	public static final String CONFIG_AUTODROP = "storage.jdbc.autodrop";

	public static final String CONFIG_USERNAME = "storage.jdbc.username";

	public static final String CONFIG_PASSWORD = "storage.jdbc.password";

	private static final String DIALECTS_PACKAGE = IJDBCDialect.class.getPackage().getName();

	private static IJDBCDialect getDialectIntanceForUrl(final String jdbcUrl) {
		try {
			String dialectClass = jdbcUrl.split(":")[1].toLowerCase();
			dialectClass = DIALECTS_PACKAGE + "." + Character.toUpperCase(dialectClass.charAt(0))
					+ dialectClass.substring(1) + "Dialect";
			System.err.println(dialectClass);
			return (IJDBCDialect) Class.forName(dialectClass).newInstance();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	private long lastID = 0;

	private final IJDBCDialect dialect;

	private final Set<Long> deletedIds;

	private final Connection conn;

	private final ExecutorService dbWorker;

	private final boolean autodrop;

	/**
	 * Instantiates a new {@link JDBCStorage}.
	 * 
	 * @param jdbcProps
	 *            Properties, that contain at least the configuration for the database url, the database user and the
	 *            user's password. Supposed properties are {@value JDBCStorage#CONFIG_URL},
	 *            {@value JDBCStorage#CONFIG_USERNAME} and {@value JDBCStorage#CONFIG_PASSWORD}.
	 */
	public JDBCStorage(final IJDBCDialect dialect, final Properties jdbcProps) {
		this(dialect, jdbcProps.getProperty(CONFIG_URL), jdbcProps.getProperty(CONFIG_USERNAME), jdbcProps
				.getProperty(CONFIG_PASSWORD), Boolean.parseBoolean(jdbcProps.getProperty(CONFIG_AUTODROP)));
	}

	public JDBCStorage(final Properties jdbcProps) {
		this(getDialectIntanceForUrl(jdbcProps.getProperty(CONFIG_URL)), jdbcProps);
	}

	/**
	 * Instantiates a new {@link JDBCStorage} without additional credentials for the database url.
	 * 
	 * @param jdbcUrl
	 *            The database url to connect to.
	 * @param autodrop
	 *            Whether an existing table is dropped and created anew.
	 * @throws RuntimeException
	 *             if the storage could not be initialized.
	 */
	public JDBCStorage(final String jdbcUrl, final boolean autodrop) {
		this(getDialectIntanceForUrl(jdbcUrl), jdbcUrl, null, null, autodrop);
	}

	/**
	 * Instantiates a new {@link JDBCStorage} for explicit jdbc credentials.
	 * 
	 * @param jdbcUrl
	 *            The database url to connect to.
	 * @param jdbcUsername
	 *            The user to authenticate.
	 * @param jdbcPassword
	 *            The user's password.
	 * @param autodrop
	 *            Whether an existing table is dropped and created anew.
	 * @throws RuntimeException
	 *             if the storage could not be initialized.
	 */
	public JDBCStorage(final String jdbcUrl, final String jdbcUsername, final String jdbcPassword,
			final boolean autodrop) {
		this(getDialectIntanceForUrl(jdbcUrl), jdbcUrl, jdbcUsername, jdbcPassword, autodrop);
	}

	public JDBCStorage(final IJDBCDialect dialect, final String jdbcUrl, final boolean autodrop) {
		this(dialect, jdbcUrl, null, null, autodrop);
	}

	public JDBCStorage(final IJDBCDialect dialect, final String jdbcUrl, final String jdbcUsername,
			final String jdbcPassword, final boolean autodrop) {
		try {
			this.dialect = dialect;
			this.autodrop = autodrop;
			log.info("Initializing JDBC storage for ContextEvents [dialect: {}, url: {}, autodrop: {}", dialect
					.getClass().getName(), jdbcUrl, autodrop);
			Class.forName(dialect.driver());
			if (jdbcUsername == null)
				conn = DriverManager.getConnection(jdbcUrl);
			else
				conn = DriverManager.getConnection(jdbcUrl, jdbcUsername, jdbcPassword);
			// Synchronized because delete() adds from the caller's thread while the worker thread
			// removes in store().
			deletedIds = Collections.synchronizedSet(new TreeSet<Long>());
			initTable();
			// One worker thread keeps inserts in submission order and off the caller's thread.
			dbWorker = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("JDBCStorage", false));
		} catch (final Throwable t) {
			throw new RuntimeException("JDBCStorage as storage for ContextEvents could not be initialized", t);
		}
	}

	/**
	 * Any SQLException from the dialect's probe query is taken to mean the table is absent.
	 */
	private boolean tableExists() throws SQLException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.execute(dialect.tableExists());
		} catch (final SQLException e) {
			return false;
		} finally {
			if (stmt != null) stmt.close();
		}
		return true;
	}

	/**
	 * With autodrop the table is always recreated and lastID stays 0; without it an existing table
	 * keeps its rows and lastID is read back from it.
	 */
	private void initTable() throws SQLException {
		final boolean tableExists = tableExists();
		if (autodrop && tableExists) dropTable();
		if (autodrop || !tableExists) createTable();
		if (!autodrop && tableExists) queryLastID();
	}

	private void dropTable() {
		try {
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				final String dropSql = dialect.dropTable();
				log.info("Autop-dropping ContextStore table: " + dropSql);
				stmt.execute(dropSql);
			} finally {
				if (stmt != null) stmt.close();
			}
		} catch (final SQLException e) {
			log.error("ContextStore table was not dropped!", e);
		}
	}

	private void createTable() throws SQLException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			final String createSql = dialect.createTable();
			log.info("Creating ContextStore table: " + createSql);
			stmt.execute(createSql);
		} finally {
			if (stmt != null) stmt.close();
		}
	}

	@Override
	public void store(final boolean serialize, final ContextEvent context) {
		dbWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A delete that arrived before this queued insert ran left the ID in
					// deletedIds; the insert is skipped so the event stays deleted.
					if (deletedIds.remove(context.getID())) return;
					// Serialized data is a two-element array: index 0 goes to parameter 4 and
					// index 1 is streamed to parameter 5; null data stores nulls in both.
					final String[] serializedData = serialize ? serializer.serialize(context.getData())
							: (String[]) context.getData();
					final PreparedStatement insertStmt = conn.prepareStatement(dialect.insertContextEvent());
					try {
						insertStmt.setLong(1, context.getID());
						insertStmt.setString(2, context.getOriginID());
						insertStmt.setString(3, context.getType());
						insertStmt.setString(6, context.getContextStoreOriginID());
						insertStmt.setTimestamp(7, new Timestamp(context.getTimestamp().getTime()));
						if (serializedData != null) {
							// Store serialized data
							insertStmt.setString(4, serializedData[0]);
							insertStmt.setCharacterStream(5, new StringReader(serializedData[1]), serializedData[1]
									.length());
						} else {
							// Do not store any data
							insertStmt.setString(4, null);
							insertStmt.setString(5, null);
						}
						insertStmt.executeUpdate();
					} finally {
						if (insertStmt != null) {
							insertStmt.close();
						}
					}
				} catch (final SQLException e) {
					log.error("Persisting of ContextEvent failed!", e);
				}
			}
		});
	}

	@Override
	public void delete(final Long contextId) {
		try {
			final PreparedStatement stmt = conn.prepareStatement(dialect.deleteContextEvent());
			stmt.setLong(1, contextId);
			// Matching no row usually means the insert is still queued, so the ID is remembered
			// and the later insert is dropped.
			if (stmt.executeUpdate() <= 0) deletedIds.add(contextId);
		} catch (final SQLException e) {
			log.error("ContextEvent deletion request failed", e);
		}
	}

	@Override
	public void delete(final List<Long> contextIds) {
		for (final Long contextId : contextIds) {
			delete(contextId);
		}
	}

	@Override
	public void delete(final String query, final Object... params) {
		// Only queries starting with "delete from", in any case, are accepted; leading whitespace
		// makes the check fail.
		if (!query.toLowerCase().startsWith("delete from")) { throw new IllegalArgumentException(
				"A deletion-query must be actually a DELETE FROM SQL query."); }
		try {
			parametrizedStatement(query, params).execute();
		} catch (final SQLException e) {
			log.error("ContextEvent deletion request failed", e);
		}
	}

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
	 * Dialects that cannot build a multi-ID statement throw UnsupportedOperationException; the
	 * fallback then runs one query per ID and chains the results.
	 */
	@Override
	public Iterable<ContextEvent> loadLazy(final boolean deserialize, final List<Long> contextIds) {
		try {
			return queryLazy(deserialize, dialect.loadContextEvents(contextIds.size()), contextIds.toArray());
		} catch (final UnsupportedOperationException e) {
			return new Iterable<ContextEvent>() {
				@Override
				public Iterator<ContextEvent> iterator() {
					final List<Iterator<ContextEvent>> loaded = new ArrayList<Iterator<ContextEvent>>();
					for (final Long contextId : contextIds) {
						loaded.add(new IteratorImpl(deserialize, dialect.loadContextEvent(), contextId));
					}
					return new IteratorUtil.ChainedIterator<ContextEvent>(loaded);
				}
			};
		}
	}

	@Override
	public ContextEvent[] load(final boolean deserialize, final List<Long> contextIds) {
		try {
			return query(deserialize, dialect.loadContextEvents(contextIds.size()), contextIds.toArray());
		} catch (final UnsupportedOperationException e) {
			final List<ContextEvent> loaded = new ArrayList<ContextEvent>();
			for (final Long contextId : contextIds) {
				// IDs with no stored row are left out, so the result may be shorter than
				// contextIds.
				final ContextEvent loadedEvent = load(deserialize, contextId);
				if (loadedEvent != null) loaded.add(loadedEvent);
			}
			return loaded.toArray(new ContextEvent[loaded.size()]);
		}
	}

	@Override
	public ContextEvent load(final boolean deserialize, final Long contextId) {
		final ContextEvent[] cev = query(deserialize, dialect.loadContextEvent(), contextId);
		if (cev.length >= 1)
			return cev[0];
		else
			return null;
	}

	/**
	 * Parameters bind in order to 1-based JDBC indexes.
	 */
	private PreparedStatement parametrizedStatement(final String query, final Object... params) throws SQLException {
		final PreparedStatement stmt = conn.prepareStatement(query);
		for (int i = 0; i < params.length; i++) {
			stmt.setObject(i + 1, params[i]);
		}
		return stmt;
	}

	/**
	 * Resolves each column in COLS once per result set; a missing column makes findColumn fail and
	 * the iteration end.
	 */
	private static Map<String, Integer> columnIndexesForContextEvents(final ResultSet rs) throws SQLException {
		final HashMap<String, Integer> cols = new HashMap<String, Integer>();
		for (final String col : COLS) {
			cols.put(col, rs.findColumn(col));
		}
		return cols;
	}

	private void queryLastID() throws SQLException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.execute(dialect.queryLastID());
			final ResultSet rs = stmt.getResultSet();
			if (rs.next()) lastID = rs.getLong(1);
		} finally {
			if (stmt != null) stmt.close();
		}
	}

	@Override
	public Long retrieveLastID() {
		return lastID;
	}

	private class IteratorImpl extends IteratorUtil.RowIterator {
		private PreparedStatement stmt;
		private ResultSet rows;
		private Map<String, Integer> cols;

		protected IteratorImpl(final boolean deserialize, final String query, final Object... params) {
			super(JDBCStorage.this.log, deserialize, query, params);
		}

		@Override
		protected void initialize() throws IteratorUtil.RowIterator.IteratorException {
			try {
				stmt = parametrizedStatement(query, params);
				rows = stmt.executeQuery();
				cols = columnIndexesForContextEvents(rows);
			} catch (final SQLException e) {
				throw new IteratorUtil.RowIterator.IteratorException(e);
			}
		}

		@Override
		protected boolean moveNext() throws IteratorUtil.RowIterator.IteratorException {
			try {
				return rows.next();
			} catch (final SQLException e) {
				throw new IteratorUtil.RowIterator.IteratorException(e);
			}
		}

		@Override
		protected ContextEvent loadContextEvent() throws IteratorUtil.RowIterator.IteratorException {
			try {
				final Long id = rows.getLong(cols.get("id"));
				final String originID = rows.getString(cols.get("originID"));
				final String ctxstoreID = rows.getString(cols.get("contextStoreOriginID"));
				final String type = rows.getString(cols.get("type"));
				final Date timestamp = new Date(rows.getTimestamp(cols.get("timestamp")).getTime());
				final String[] sdata = { rows.getString(cols.get("dataClass")), rows.getString(cols.get("data")) };
				Object data = null;
				// Rows whose data class is null carry no data, and the event's data stays null.
				if (sdata[0] != null) data = deserialize ? serializer.deserialize(sdata) : sdata;
				return new ContextEvent(id, data, originID, timestamp, type, ctxstoreID);
			} catch (final SQLException e) {
				throw new IteratorUtil.RowIterator.IteratorException(e);
			}
		}

		@Override
		protected void close() {
			try {
				if (stmt != null) stmt.close();
			} catch (final SQLException e) {
				// ignore
			}
		}

		/**
		 * Closes the statement if the iterator was abandoned before reaching its end.
		 */
		@Override
		protected void finalize() throws Throwable {
			close();
			super.finalize();
		}
	}
}
