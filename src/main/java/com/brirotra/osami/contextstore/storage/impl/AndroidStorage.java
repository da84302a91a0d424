package com.brirotra.osami.contextstore.storage.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.contextstore.storage.DBConstants;
import com.brirotra.osami.contextstore.storage.SerializedContextStorage;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An sqlite implementation for storage on Android devices.
 */
public final class AndroidStorage 
		extends SerializedContextStorage 
		implements DBConstants {

	private static class DBHelper extends SQLiteOpenHelper {
		
		private static final String DB_NAME = "OSAMI";
		private static final int DB_VERSION = 1;
		
		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The id is supplied by the caller in store(), so AUTOINCREMENT only matters for rows
			// inserted without one.
			db.execSQL(
				"CREATE TABLE " + TABLE_NAME + " (" +
				COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				COL_ORIGINID + " TEXT, " +
				COL_TYPE + " TEXT, " +
				COL_DATA + " TEXT, " +
				COL_DATA_CLASS + " TEXT, " +
				COL_CTXSTORE_ID + " TEXT, " +
				COL_TIMESTAMP + " INTEGER" +
				");"
			);
			// Runs only when the database is first created; with version 1 and an empty onUpgrade,
			// schema changes never reach existing databases.
			db.execSQL("CREATE INDEX ID_I ON " + TABLE_NAME + " (" + COL_ID + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
	
	private DBHelper dbHelper;
	private SQLiteDatabase db;
	private Logger log;
	private ExecutorService dbWorker;
	// set of deleted ids to verify consistency and to eliminate deleted 
	// context events from query results (i.e., before the actual delete
	// query has been performed by the worker
	private Set<Long> deletedIds;
	private long lastID;
	
	/**
	 * Creates a new android specific storage module.
	 * @param context
	 * 		the context the storage should relate to
	 */
	public AndroidStorage(Context context) {
		super();
		this.log = LoggerFactory.getLogger(getClass());
		this.dbWorker = Executors.newSingleThreadExecutor();
		this.deletedIds = Collections.newSetFromMap(
			new ConcurrentHashMap<Long, Boolean>());
		this.dbHelper = new DBHelper(context);
		// Opens or creates the database synchronously inside the constructor.
		this.db = dbHelper.getWritableDatabase();
		// Seeds lastID from the table so it is known right after construction.
		queryLastID();
	}
	
	private void queryLastID() {
		try {
			Cursor res = null;
			
			try {
				//with raw query the sqlite parser parses INTEGER PRIMARY KEYs
				//as long while standard queries always return int columns
				res = db.rawQuery(
					"SELECT max(id) FROM " + TABLE_NAME, 
					noArgs);
				res.moveToNext();
				// On an empty table max(id) is NULL, which getLong reads as 0.
				lastID = res.getLong(0);
			} finally {
				if (res != null)
					res.close();
			}
		} catch (Throwable ex) {
			log.error("Unable to query the last ID for this " + getClass().getSimpleName() + ":", ex);
			// Any failure leaves lastID at 0 rather than propagating from the constructor.
			lastID = 0;
		}
	}
	
	
	@Override
	public void store(boolean serialize, final ContextEvent context) {
		// basic checks
		if (context == null)
			throw new IllegalArgumentException("context cannot be null");
		// IDs must be positive; 0 is the value lastID takes for an empty table.
		if (context.getID() == null || context.getID().longValue() <= 0)
			throw new IllegalArgumentException("context.getContextID() cannot be null or <= 0: " + context.getID());
		if (context.getOriginID() == null)
			throw new IllegalArgumentException(
				"context.getContextOriginID() cannot be null");
		if (context.getType() == null)
			throw new IllegalArgumentException(
				"context.getContextType() cannot be null");
		if (context.getData() == null)
			throw new IllegalArgumentException(
				"context.getData() cannot be null");
		
		try {
			ContentValues values = new ContentValues();
			values.put(COL_ID, context.getID());
			values.put(COL_ORIGINID, context.getOriginID());
			values.put(COL_TYPE, context.getType());
			// Without serialize, getData is already the [class name, payload] pair, as in
			// JDBCStorage.
			String[] serializedData = serialize ?
					serializer.serialize(context.getData())
					: (String[]) context.getData();
			values.put(COL_DATA_CLASS, serializedData[0]);
			values.put(COL_DATA, serializedData[1]);
			values.put(COL_CTXSTORE_ID, context.getContextStoreOriginID());
			values.put(COL_TIMESTAMP, context.getTimestamp().getTime());
			// insert reports failure by its return value, not by throwing, so only a thrown
			// SQLException reaches the catch block.
			db.insert(TABLE_NAME, null, values);
		} catch (SQLException ex1) {
			log.error("storing to DB failed");
			throw new RuntimeException(ex1);
		}
	}
	
	@Override
	public void delete(final Long id) {
		// basic checks
		if (id == null)
			throw new IllegalArgumentException("context cannot be null");
		
		//add to set to regard this update immediately in query results
		deletedIds.add(id);
		
		// The single-thread executor runs deletes one at a time, in submission order.
		dbWorker.submit(new Runnable() {
			@Override
			public void run() {
				db.delete(
					TABLE_NAME, 
					COL_ID + " = " + id, 
					noArgs);
			}
		});
	}
	
	@Override
	public void delete(List<Long> ids) {
		// basic checks
		if (ids == null)
			throw new IllegalArgumentException("ids cannot be null");
		
		// An empty list returns early with nothing queued.
		if (ids.size() == 0)
			return;
		
		for (Long id : ids)
			delete(id);
	}
	
	@Override
	public void delete(final String query, final Object ... binds) {
		// basic checks
		if (query == null)
			throw new IllegalArgumentException("query cannot be null");
		
		dbWorker.submit(new Runnable() {
			@Override
			public void run() {
				// Binds are converted on the worker thread, so a null bind fails there instead of
				// in the caller.
				String[] formattedBinds = formatParams(binds);
				
				Cursor res = null;
				try {
					// The query is run first as a SELECT to mark the affected ids; column 0 must
					// hold the id.
					res = db.rawQuery(query, formattedBinds);
					long id;
					
					while (res.moveToNext()) {
						id = res.getLong(0);
						//add to set to regard this update immediately in query results
						deletedIds.add(id);
					}
				} finally {
					if (res != null)
						res.close();
				}
				
				// The same SELECT then picks the rows to delete.
				db.delete(
					TABLE_NAME, 
					COL_ID + " IN (" + query + ")", 
					formattedBinds);
			}
		});
	}
	
	@Override
	public Long retrieveLastID() {
		// TODO: if the performance is sufficient and memory is not an issue, use a cache
		//       to safe IO operations to the SQLite DB for getting the last ID of the DB
		//       (in the moment an IO operation is performed for every call to
		//       this method is called); e.g., use same caching approach as implemented
		//       in the IteratorImpl class
		//       -> don't forget to increase the cache on stored (i.e., new) events
		queryLastID();
		
		// Always queries the database again before returning.
		return lastID;
	}
	
	@Override
	public Iterable<ContextEvent> queryLazy(boolean waitFor, 
			String query, Object ... binds) 
			throws UnsupportedOperationException {
		
		// The wait flag is ignored; the iterator is always built with true.
		return () -> new IteratorImpl(true, query, binds);
	}
	
	@Override
	public ContextEvent[] query(boolean waitFor, String query,
			Object ... binds) {
		
		Cursor res = null;
		
		try {
			res = db.rawQuery(query, formatParams(binds));
			// Only the columns present in the result are mapped; a missing contextStoreOriginID
			// reads as null, another missing one gives a null index and fails when read.
			Map<String, Integer> cols = columnIndexesForContextEvents(res);
			
			List<ContextEvent> result = new LinkedList<ContextEvent>();
			long contextID;
			
			while (res.moveToNext()) {
				contextID = res.getLong(cols.get(COL_ID));
				//if not deleted yet, add to result list
				if (!deletedIds.contains(contextID))
					result.add(new ContextEvent(
						contextID,
						serializer.deserialize(new String[] { 
							res.getString(cols.get(COL_DATA_CLASS)),
							res.getString(cols.get(COL_DATA)) 
						}),
						res.getString(cols.get(COL_ORIGINID)),
						new Date(res.getLong(cols.get(COL_TIMESTAMP))),
						res.getString(cols.get(COL_TYPE)),
						cols.containsKey(COL_CTXSTORE_ID) ? res.getString(cols.get(COL_CTXSTORE_ID)) : null));
			}
			
			return result.toArray(new ContextEvent[result.size()]);
		} catch (SQLException ex) {
			log.error("Query failed failed");
			throw new RuntimeException(ex);
		} finally {
			if (res != null)
				res.close();
		}
	}
	
	// builds a select statement for all columns of the given IDs
	private static String loadQuery(List<Long> contextIDs) {
		// For example, ids 3, 7 and 9 give the clause "id IN ( 3,7,9)"; an empty list gives "IN (
		// )".
		StringBuilder ids = new StringBuilder();
			boolean first = true;
			for (Long contextID : contextIDs) {
				if (first)
					first = false;
				else
					ids.append(',');
				ids.append(contextID);
			}
		String where = ids.toString();
		return "SELECT id, originID, type, dataClass, data, contextStoreOriginID, timestamp " +
				"FROM " + TABLE_NAME + " WHERE id IN ( " + where + ")";
	}
	
	@Override
	public Iterable<ContextEvent> loadLazy(boolean waitFor, List<Long> contextIDs)
			throws UnsupportedOperationException {
		
		// format id list to comma separated list
		return () -> new IteratorImpl(true, loadQuery(contextIDs), noArgs);
	}
	
	@Override
	public ContextEvent[] load(boolean waitFor, List<Long> contextIDs) {
		
		Cursor res = null;
		
		try {
			res = db.rawQuery(loadQuery(contextIDs), noArgs);
			
			Map<String, Integer> cols = columnIndexesForContextEvents(res);
			List<ContextEvent> result = new LinkedList<ContextEvent>();
			long contextID;
			
			while (res.moveToNext()) {
				contextID = res.getLong(cols.get(COL_ID));
				//if not deleted yet, add to result list
				if (!deletedIds.contains(contextID))
					result.add(new ContextEvent(
						contextID,
						serializer.deserialize(new String[] { 
							res.getString(cols.get(COL_DATA_CLASS)),
							res.getString(cols.get(COL_DATA)) 
						}),
						res.getString(cols.get(COL_ORIGINID)),
						new Date(res.getLong(cols.get(COL_TIMESTAMP))),
						res.getString(cols.get(COL_TYPE)),
						cols.containsKey(COL_CTXSTORE_ID) ? res.getString(cols.get(COL_CTXSTORE_ID)) : null));
			}
			
			return result.toArray(new ContextEvent[result.size()]);
		} finally {
			if (res != null)
				res.close();
		}
	}
	
	@Override
	public ContextEvent load(boolean waitFor, Long contextID) {
		// Wraps the single id in a one-element list; an empty result turns into
		// IllegalArgumentException.
		ContextEvent[] ctx = load(waitFor, new LinkedList<Long>(Arrays.asList(contextID)));
		if (ctx == null || ctx.length == 0)
			throw new IllegalArgumentException(
				"No such ID in this context store: " + contextID);
		return ctx[0];
	}
	
	static Map<String, Integer> columnIndexesForContextEvents(Cursor cursor) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (String col : COLS) {
			try {
				// Columns that are absent are skipped, so callers may select a subset of the
				// columns.
				result.put(col, cursor.getColumnIndexOrThrow(col));
			} catch (Throwable ex) {
				//ignore and do nothing (e.g., if contextStoreID has not been queried)
			}
		}
		return result;
	}
	
	private static final String[] noArgs = {};
	
	//format query arguments; in SQLite only strings are allowed
	private static String[] formatParams(Object[] binds) {
		// SQLite binds here only take strings; each bind becomes its toString(), e.g. 42L becomes
		// "42".
		String[] formatted = new String[binds.length];
		for (int i = 0; i < binds.length; i++)
			formatted[i] = binds[i].toString();
		return formatted;
	}
	
	private class IteratorImpl extends IteratorUtil.RowIterator {
		
		private Cursor cur;
		private Map<String, Integer> cols;
		
		protected IteratorImpl(boolean waitFor, String query, Object[] binds) {
			super(AndroidStorage.this.log, waitFor, query, binds);
			
			// manually create a cursor -> not very nice but it works
			// initialize is done in super.next()
			this.cur = db.rawQuery(query, formatParams(binds));
		}
		
		@Override
		protected void initialize() throws IteratorUtil.RowIterator.IteratorException {
			cols = columnIndexesForContextEvents(cur);
		}

		@Override
		protected boolean moveNext() throws IteratorUtil.RowIterator.IteratorException {
			return cur.moveToNext();
		}
		
		@Override
		protected ContextEvent loadContextEvent() throws IteratorUtil.RowIterator.IteratorException {
			try {
				return new ContextEvent(
					cur.getLong(cols.get(COL_ID)),
					serializer.deserialize(new String[] { 
						cur.getString(cols.get(COL_DATA_CLASS)),
						cur.getString(cols.get(COL_DATA)) 
					}),
					cur.getString(cols.get(COL_ORIGINID)),
					new Date(cur.getLong(cols.get(COL_TIMESTAMP))),
					cur.getString(cols.get(COL_TYPE)),
					cols.containsKey(COL_CTXSTORE_ID) ? cur.getString(cols.get(COL_CTXSTORE_ID)) : null);
			} catch (SQLException ex) {
				throw new IteratorUtil.RowIterator.IteratorException(ex);
			}
		}
		
		@Override
		protected void close() {
			cur.close();
		}
		
		@Override
		protected void finalize() throws Throwable {
			// Closes the cursor if the user never did, so it is not left open when the iterator is
			// collected.
			if (!isClosed())
				close();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		log.info("Shutting down this " + getClass().getSimpleName());
		// Stops accepting new delete tasks before the database is closed.
		dbWorker.shutdown();
		db.close();
	}
}
