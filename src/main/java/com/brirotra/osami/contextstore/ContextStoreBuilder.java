package com.brirotra.osami.contextstore;

import com.brirotra.osami.contextstore.serialization.ISerializationHandler;
import com.brirotra.osami.contextstore.serialization.json.JSONSerializer;
import com.brirotra.osami.contextstore.storage.ISerializedContextStorage;
import com.brirotra.osami.contextstore.storage.impl.JDBCStorage;
import com.brirotra.osami.contextstore.storage.jdbc.DerbyDialect;
import com.brirotra.osami.contextstore.storage.jdbc.IJDBCDialect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Call {@link #build()} to create a ContextStore instance. For storage
 * settings, have a look at the interface or the <code>JDBCStorage</code> class.
 * </p>
 * 
 * <h3>Example</h3>
 * 
 * <pre>
 * ContextStore manager = new ContextStoreBuilder().build();
 * </pre>
 * 
 * <h3>Explanation</h3>
 * <p>
 * By default the properties are first loaded from a file called
 * <code>contextstore.properties</code> inside the directory where the ContextStore is
 * run. Then we try to load another properties file from the classpath. In an
 * OSGi environment, every bundle containing the ContextStore has its own resource root.
 * So there has to be <code>contextstore.properties</code> inside each bundle
 * root. In the third place we read all System properties starting with
 * <code>com.brirotra.osami.contextstore</code>. The later definitions overwrite
 * existing properties, so default properties have the lowest priority and
 * System properties highest.
 * </p>
 * <p>
 * Example: Property <code>com.brirotra.osami.contextstore.storage.jdbc.url</code>
 * would overwrite any <code>storage.jdbc.url</code>
 * definitions.
 * </p>
 * <p>
 * Keep in mind that it completely depends on your loading method whether or not
 * a properties file is actually loaded.
 * </p>
 * 
 */
public class ContextStoreBuilder {

	/**
	 * Looked up first in the working directory and then as a classpath root resource.
	 */
	private static final String PROPERTIES_FILENAME = "contextstore.properties";
	/**
	 * The prefix is cut off, so com.brirotra.osami.contextstore.storage.jdbc.url becomes
	 * storage.jdbc.url.
	 */
	private static final String SYSTEM_PROPERTY_PREFIX = "com.brirotra.osami.contextstore.";

	public static final String CONFIG_STORE_ID = "contextstore_id";

	private Properties properties;
	private ISerializationHandler serializer;
	private ISerializedContextStorage storage;
	private IJDBCDialect jdbcDialect;

	private static Logger log = LoggerFactory.getLogger(ContextStoreBuilder.class);

	private static Properties defaultsProperties() {
		Properties defaults = new Properties();

		defaults.setProperty("storage.jdbc.url", DerbyDialect.DEFAULT_URL);
		try {
			// If the host name lookup throws, contextstore_id may end up null, which makes
			// build() throw.
			defaults.setProperty(CONFIG_STORE_ID, InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return defaults;
	}

	private void setDefaultComponents() {
		if (serializer == null) {
			log.info("Using JSONSerializer as ContextStore serialization handler by default");
			serializer = new JSONSerializer();
		}

		if (storage == null) {
			log.info("Using JDBCStorage as ContextStore storage engine by default");

			if (jdbcDialect != null) {
				// A dialect set on the builder wins; otherwise JDBCStorage picks its own from the
				// properties.
				storage = new JDBCStorage(jdbcDialect, properties);
			} else {
				storage = new JDBCStorage(properties);
			}
		}
	}

	/**
	 * Closes the stream in every case; returns false for a null stream or a failed load, so a
	 * missing classpath file is silently skipped.
	 */
	private boolean loadProperties(InputStream in) {
		try {
			properties.load(in);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}

		return true;
	}

	private void loadSystemProperties() {
		for (Object _sysprop : System.getProperties().keySet()) {
			// Assumes every system property key is a String, otherwise this throws
			// ClassCastException.
			String sysprop = (String) _sysprop;
			if (sysprop.startsWith(SYSTEM_PROPERTY_PREFIX)) {
				String shortProp = sysprop.substring(SYSTEM_PROPERTY_PREFIX.length());
				properties.setProperty(shortProp, System.getProperty(sysprop));
				log.info("ContextStore property loaded from system properties: {}", sysprop);
			}
		}
	}

	/**
	 * The given properties overwrite the loaded ones
	 * 
	 * @param props
	 */
	public ContextStoreBuilder(Properties props) {
		// The given props are applied after the files and system properties, so they have the
		// highest priority.
		initialize();

		// overwrite loaded props
		if (props != null) {
			for (Object pk : props.keySet()) {
				properties.setProperty((String) pk, props.getProperty((String) pk));
			}
		}
	}

	/**
	 * Loads this properties file in addition to the default loading method
	 * 
	 * @param propsFile
	 */
	public ContextStoreBuilder(File propsFile) {
		initialize();

		// load properties
		try {
			// This file is loaded after the system properties, so its values override them.
			loadProperties(new FileInputStream(propsFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public ContextStoreBuilder() {
		initialize();
	}

	/**
	 * Order matters: each source overrides the one before it, from defaults through the working
	 * directory file and the classpath file to system properties.
	 */
	private void initialize() {
		// set defaults
		properties = new Properties(defaultsProperties());

		{
			// load properties
			File propsFile = new File(PROPERTIES_FILENAME);
			try {
				if (loadProperties(new FileInputStream(propsFile))) {
					log.info("ContextStore properties loaded: {}", propsFile.getAbsolutePath());
				}
			} catch (FileNotFoundException e) {
			}
		}

		{
			// load from classpath
			if (loadProperties(getClass().getResourceAsStream("/" + PROPERTIES_FILENAME))) {
				log.info("ContextStore propreties loaded from class path");
			}
		}

		// load system properties
		loadSystemProperties();
	}

	/**
	 * 
	 * @param serializer
	 * @return {@link ContextStoreBuilder}
	 */
	public ContextStoreBuilder serializer(ISerializationHandler serializer) {
		if (serializer == null) {
			throw new NullPointerException();
		}
		this.serializer = serializer;
		log.info("Using {} as ContextStore serialization handler", serializer.getClass().getName());
		return this;
	}

	/**
	 * 
	 * @param storage
	 * @return {@link ContextStoreBuilder}
	 */
	public ContextStoreBuilder storage(ISerializedContextStorage storage) {
		if (storage == null) {
			throw new NullPointerException();
		}
		this.storage = storage;
		log.info("Using {} as ContextStore storage engine", storage.getClass().getName());
		return this;
	}

	/**
	 * 
	 * @param jdbcDialect
	 * @return {@link ContextStoreBuilder}
	 */
	public ContextStoreBuilder jdbcDialect(IJDBCDialect jdbcDialect) {
		if (jdbcDialect == null) {
			throw new NullPointerException();
		}
		this.jdbcDialect = jdbcDialect;
		log.info("Using {} as JDBCStorage dialect", jdbcDialect.getClass().getName());
		return this;
	}

	public ContextStoreBuilder storeID(String storeID) {
		if (storeID == null) {
			throw new NullPointerException();
		}
		// Overrides any configured contextstore_id.
		properties.setProperty(CONFIG_STORE_ID, storeID);
		log.info("Using '{}' as ContextStore ID", storeID);
		return this;
	}

	/**
	 * Components not set on the builder are created now, so later builder changes don't affect a
	 * store that was already built.
	 */
	public ContextStore build() {
		// set defaults
		setDefaultComponents();

		// return
		return new ContextStore(serializer, storage, properties.getProperty(CONFIG_STORE_ID));
	}

}
