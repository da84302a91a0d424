package com.brirotra.osami.contextstore.storage.impl;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextSegmenter;
import com.brirotra.osami.api.context.IStorageHandle;
import com.brirotra.osami.api.context.SegmentationMetadata;
import com.brirotra.osami.api.util.Pair;
import com.brirotra.osami.api.util.Utilities;
import com.brirotra.osami.contextstore.storage.DBConstants;
import com.brirotra.osami.contextstore.storage.SerializedContextStorage;
import com.brirotra.osami.contextstore.storage.impl.IteratorUtil.RowIterator;
import com.brirotra.osami.contextstore.storage.impl.IteratorUtil.RowIterator.IteratorException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Storage implementation backed by android sqlite storage.
 *
 */
public final class AndroidStorage extends SerializedContextStorage implements DBConstants {
	private Logger log;
	private ExecutorService dbWorker;

	/**
	 * A helper class to manage database creation and version management.
	 *
	 *
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "OSAMI";
		private static final int DB_VERSION = 1;

		/**
		 * Create a helper object for database creation and management
		 *
		 * @param context to use to open or create the database
		 */
		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CE_CREATE_INDEX);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	private DBHelper dbHelper;	

	private SQLiteDatabase db;
	
	private Set<Long> deletedIds;
	private long lastID;

	private void queryLastID() {		
		// MAX() over an empty table yields a single row holding NULL, which is read as 0 so the
		// first stored id is 1.
		Cursor cur = db.query(CE_TBL_NAME, new String[] { CE_COL_ID, "MAX(" + CE_COL_ID + ") AS " + CE_COL_ID }, null, null, null, null, null);
		
		if(cur.moveToFirst()) {
			Integer maxIndex = cur.getColumnIndex(CE_COL_ID);
			if(cur.isNull(maxIndex)) {
				this.lastID = 0;
			}
			else {
				this.lastID = cur.getLong(maxIndex);
			}
		}
	}

	/**
	 * Create a new storage, this, being backed by android-sqlite storage.
	 *
	 * @param context for creating or opening a database
	 */
	public AndroidStorage(Context context) {
		this.log = LoggerFactory.getLogger(AndroidStorage.class);
		this.dbWorker = Executors.newSingleThreadExecutor();

		this.dbHelper = new DBHelper(context);
		this.deletedIds = new HashSet<Long>();

		this.db = this.dbHelper.getWritableDatabase();
		this.queryLastID();
	}
	
	/**
	 * The database closes only when this storage is finalized.
	 */
	@Override
	protected void finalize() throws Throwable {
		this.db.close();

		super.finalize();
	}

	@Override
	public void store(boolean serialize, ContextEvent context) {
		// The id is taken before the insert; the catch below steps lastID back by one when the
		// write fails, so the next store reuses it.
		long id = ++lastID;
		/*
		 * Convert to values
		 */
		ContentValues vals = new ContentValues();
		ContentValues segs = new ContentValues();
		SegmentationMetadata md = null;
		IContextSegmenter seg = context.getSegmenter();

		// Metadata already on the event wins; otherwise the segmenter fills fresh metadata, and
		// with neither no segmentation row is written.
		if(Utilities.hasValue(context.getSegmentationMetadata())) {
			md = context.getSegmentationMetadata();
		}
		else if(Utilities.hasValue(seg)) {
			md = new SegmentationMetadata();

			seg.fillMetadata(md);
		}

		if(serialize && Utilities.hasValue(this.serializer)) {
			// The segmenter is detached only while serializing and restored right after, so the
			// caller's event keeps it.
			context.setSegmenter(null);
			vals.put(CE_COL_EVENT, serializer.serialize(context));
			context.setSegmenter(seg);
		}
		else {
			vals.putNull(CE_COL_EVENT);
		}

		vals.put(CE_COL_ID, id);
		vals.put(CE_COL_ENTITY_ID, context.getEntityID());

		vals.put(CE_COL_RELATIONSHIP_ID, context.getRelationshipID());
		vals.put(CE_COL_RELATIONSHIP_DOMAIN, context.getRelationshipDomain());
		vals.put(CE_COL_RELATIONSHIP_IMPL, context.getRelationshipImplementation());
		vals.put(CE_COL_RELATIONSHIP_ROLE, context.getRelationshipRole());

		vals.put(CE_COL_TIMESTAMP, context.getTimestamp());

		if(Utilities.hasValue(context.getLocation())) {
			vals.put(CE_COL_LOCDOM, context.getLocation().getFirst());
			vals.put(CE_COL_LOCVAL, context.getLocation().getSecond());
		}
		else {
			vals.putNull(CE_COL_LOCDOM);
			vals.putNull(CE_COL_LOCVAL);
		}

		// The id is set on the event before the insert runs, so on failure the event still carries
		// the id that was rolled back.
		context.setID(id);

		/*
		 * Get segmentation metadata
		 */
		if(Utilities.hasValue(md) && md.enabled()) {
			segs.put(CE_COL_ID, id);

			if(Utilities.hasValue(context.getLocation())) {
				segs.put(CE_COL_LOCVAL, context.getLocation().getSecond().doubleValue());
			}
			else {
				segs.putNull(CE_COL_LOCVAL);
			}

			if(Utilities.hasValue(md.getTimestamp())) {
				segs.put(CE_COL_TIMESTAMP, md.getTimestamp().longValue());
			}
			else {
				segs.putNull(CE_COL_TIMESTAMP);
			}

			segs.put(CE_COL_USED_LOCATION, (md.isLocationUsed() == true ? 1 : 0));

			segs.put(CE_COL_USED_DIRECTION, (md.isDirectionUsed() == true ? 1 : 0));
			segs.put(CE_COL_USED_SPEED, (md.isSpeedUsed() == true ? 1 : 0));

			segs.put(CE_COL_USED_TIME, (md.isTimeUsed() == true ? 1 : 0));
			segs.put(CE_COL_USED_RELATIONSHIP, (md.isRelationshipUsed() == true ? 1 : 0));
		}
		else {
			segs = null;
		}

		final ContentValues fvals = vals;
		final ContentValues fsegs = segs;

		try {
			// Both rows go in one transaction: if the segmentation insert throws, the event row is
			// not committed either.
			db.beginTransaction();

			try {
				db.insertOrThrow(CE_TBL_NAME, null, fvals);

				/*
				 * Set any handles
				 */
				for (IStorageHandle h : context.getStorageHandles()) {
					// Only the first handle that belongs to this storage gets the new id.
					if (h instanceof ContextStorageHandle && h.is(this)) {
						((ContextStorageHandle) h).setID(id);
						break;
					}
				}

				if(Utilities.hasValue(fsegs)) {
					db.insertOrThrow(SM_TBL_NAME, null, fsegs);
				}

				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		catch(SQLException se) {
			this.lastID -= 1;

			this.log.error("Failed to write new ContextEvent to database", se);

			return;
		}
	}

	/**
	 * Delete the ContextEvent with a given id.
	 *
	 * @param id identifying the record to be deleted
	 * @throws SQLException in case deletion fails
	 */
	public void delete(Long id) {
		db.delete(CE_TBL_NAME, CE_COL_ID + " = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Delete the ContextEvents with the given ids.
	 *
	 * @param ids identifying the records to be deleted
	 * @throws SQLException in case deletion fails
	 */
	public void delete(List<Long> ids) {
		StringBuilder query = new StringBuilder();
		// Placeholder count matches ids.size(); two ids give "IN (?, ?)" and the ids are bound by
		// position.
		query.append(CE_COL_ID + " IN (");

		int index = 0;
		int count = ids.size();
		while(index < count) {
			query.append("?");

			if(index + 1 < count) {
				query.append(", ");
			}

			index += 1;
		}

		query.append(")");

		this.delete(query.toString(), ids.toArray());
	}

	/**
	 * Delete the ContextEvents matching the given where clause.
	 *
	 * @param where specifies which ContextEvents are to be deleted
	 * @param params optional query parameters
	 * @throws SQLException in case deletion fails
	 */
	public void delete(String where, Object... params) {
		// A null or empty where clause deletes nothing instead of clearing the table.
		if(!Utilities.hasValue(where)) {
			return;
		}

		db.delete(CE_TBL_NAME, where, AndroidStorage.formatParams(params));
	}

	@Override
	public Long retrieveLastID() {
		return this.lastID;
	}


	private class IteratorImpl extends RowIterator {
		private Cursor cur;

		private Map<String, Integer> cols;

		/**
		 * Create an iterator over the ContextEvents returned by the query.
		 *
		 * @param where is equal to -- part in "SELECT * FROM X where --;"
		 * @param params optional query parameters
		 */
		protected IteratorImpl(final boolean serialize, final String where, final Object[] params) {
			// The where clause and params are not kept, so initialize always queries every row of
			// the table.
			super(null, false, null, null);
		}

		@Override
		protected void initialize() throws IteratorException {
			try {
				cur = db.query(CE_TBL_NAME, CE_COLS, "", null, null, null, null);
			}
			catch(SQLException se) {
				throw new IteratorException(se);
			}

			this.cols = columnIndexesForContextEvents(cur);
		}

		@Override
		protected boolean moveNext() throws IteratorException {
			return cur.moveToNext();
		}

		@Override
		protected ContextEvent loadContextEvent() throws IteratorException {
			ContextEvent res;

			try {
				// A null deserialized event is returned as null rather than skipped.
				res = serializer.deserialize(cur.getBlob(cols.get(CE_COL_EVENT)));
			}
			catch(IOException ioe) {
				throw new IteratorException(ioe);
			}
			catch(SQLException se) {
				throw new IteratorException(se);
			}

			if (res == null) {
				return null;
			}

			long id = cur.getLong(cols.get(CE_COL_ID));

			String locDom = null;
			if (!cur.isNull(cols.get(CE_COL_LOCDOM))) {
				locDom = cur.getString(cols.get(CE_COL_LOCDOM));
			}

			// A NULL location value reads as 0.0 here, so the location pair is never null after
			// loading.
			double locVal = cur.getDouble(cols.get(CE_COL_LOCVAL));

			Pair<String, Double> locWrapped = new Pair<String, Double>(locDom, locVal);

			res.setID(id);
			res.setLocation(locWrapped);
			res.addStorageHandle(new ContextStorageHandle(AndroidStorage.this, id));

			return res;
		}

		@Override
		protected void close() {
			this.cur.close();
		}

		@Override
		protected void finalize() throws Throwable {
			this.close();
			super.finalize();
		}
	};

	@Override
	public Iterable<ContextEvent> queryLazy(boolean serialize, String where, Object... params) throws UnsupportedOperationException {
		// Without a serializer stored events cannot be rebuilt, so lazy queries are refused with
		// UnsupportedOperationException.
		if(Utilities.hasValue(this.serializer)) {
			return new Iterable<ContextEvent>() {
				@Override
				public Iterator<ContextEvent> iterator() {
					return new IteratorImpl(serialize, where, params);
				}
			};
		}
		else {
			throw new UnsupportedOperationException("Missing serialization handler");
		}
	}

	@Override
	public ContextEvent[] query(boolean serialize, String where, Object... params) {
		return IteratorUtil.listFromIterator(this.queryLazy(serialize, where, params)).toArray(new ContextEvent[0]);
	}

	/*
	 * For getting "?,...,?" where number of ? = ids.size()
	 */
	private static String loadQuery(List<Long> ids) {
		StringBuilder builder = new StringBuilder();

		int index = 0;
		int count = ids.size();
		while(index < count) {
			builder.append("?");

			if(index + 1 < count) {
				builder.append(", ");
			}

			index += 1;
		}

		return builder.toString();
	}

	@Override
	public Iterable<ContextEvent> loadLazy(boolean serialize, final List<Long> contextIds) throws UnsupportedOperationException {
		return this.queryLazy(serialize, CE_COL_ID + " IN (" + AndroidStorage.loadQuery(contextIds) + ")", contextIds.toArray());
	}

	@Override
	public ContextEvent[] load(boolean serialize, List<Long> contextIds) {
		return this.query(serialize, CE_COL_ID + " IN (" + AndroidStorage.loadQuery(contextIds) + ")", contextIds.toArray());
	}

	@Override
	public ContextEvent load(boolean serialize, Long contextId) {
		// Returns the first match only, or null when nothing matched.
		ContextEvent[] result = this.query(serialize, CE_COL_ID + " = ?", contextId);

		if(!Utilities.hasValue(result)) {
			return null;
		}

		return result[0];
	}

	static Map<String, Integer> columnIndexesForContextEvents(Cursor cur) {
		Map<String, Integer> indexes = new HashMap<String, Integer>();

		indexes.put(CE_COL_ID, cur.getColumnIndex(CE_COL_ID));
		indexes.put(CE_COL_EVENT, cur.getColumnIndex(CE_COL_EVENT));
		indexes.put(CE_COL_LOCDOM, cur.getColumnIndex(CE_COL_LOCDOM));
		indexes.put(CE_COL_LOCVAL, cur.getColumnIndex(CE_COL_LOCVAL));

		return indexes;
	}
	
	/**
	 * Each param becomes its String.valueOf text, so null turns into "null" and numbers into their
	 * decimal form.
	 */
	private static String[] formatParams(Object[] params) {
		String[] sparams = new String[params.length];
		
		for(int i = 0; i < sparams.length; ++i) {
			sparams[i] = String.valueOf(params[i]);
		}
		
		return sparams;
	}
}
