package com.brirotra.osami.contextstore.storage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Interface with constants for the DB layer.
 * 
 */
public interface DBConstants {
	
	/** the name of the table used by DB implementations */
	public static final String TABLE_NAME = "contextstore";
	/** the name of the column for the primary key */
	public static final String COL_ID = "id";
	/** the name of the column for the context origin ID */
	public static final String COL_ORIGINID = "originID";
	/** the name of the column for the context type */
	public static final String COL_TYPE = "type";
	/** the name of the column for the actual data */
	public static final String COL_DATA = "data";
	/** the name of the column for the fully qualified class name of the data */
	public static final String COL_DATA_CLASS = "dataClass";
	/** the name of the column for the context store origin ID */
	public static final String COL_CTXSTORE_ID = "contextStoreOriginID";
	/** the name of the column for a passed timestamp */
	public static final String COL_TIMESTAMP = "timestamp";
	/** a list of all column names in the table; can be used with the comma list function */
	public static final List<String> COLS = Collections.unmodifiableList(Arrays.asList(
		COL_ID, COL_ORIGINID, COL_TYPE, COL_DATA_CLASS, COL_DATA, COL_CTXSTORE_ID, 
		COL_TIMESTAMP
	));
	/** same as COLS but with table name prefix */
	public static final List<String> TABLE_AND_COLS = Collections.unmodifiableList(Arrays.asList(
		TABLE_NAME, COL_ID, COL_ORIGINID, COL_TYPE, COL_DATA_CLASS, COL_DATA, COL_CTXSTORE_ID, 
		COL_TIMESTAMP
	));
}
