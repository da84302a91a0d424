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
 * A helper class for creating new contextStore objects for applications using
 * context store using builder pattern!
 * 
 * Provides functionality to load ContextStore specific properties and compile a
 * complete ContextStore
 * 
 */
public class ContextStoreBuilder {

	/**
	 * Name of the properties file that will be searched for in the working directory and the class path root
	 */
	private static final String PROPERTIES_FILENAME = "contextstore.properties";

	/**
	 * Property prefix for ContextStore specific system properties (command line: -Dcom.sag.osami.contextstore.contextstore_id=...)
	 */
	private static final String SYSTEM_PROPERTY_PREFIX = "com.brirotra.osami.contextstore.";


	/**
	 * Attribute key which specifies the context store ID, preferably<br>
	 * Change the value of that property to change the store ID for short.<br>
	 */
	public static final String CONFIG_STORE_ID = "contextstore_id";

	private Properties properties;
	private ISerializationHandler serializer;
	private ISerializedContextStorage storage;
	private IJDBCDialect jdbcDialect;
	private static Logger log = LoggerFactory.getLogger(ContextStoreBuilder.class);
	

	/**
	 * If the host name lookup throws, neither default is set, not even the JDBC URL, because both
	 * sit in the same try.
	 */
	private static Properties defaultsProperties() {
		Properties defaults = new Properties();
		try {
			defaults.setProperty(CONFIG_STORE_ID, InetAddress.getLocalHost().getHostName());
			defaults.setProperty("storage.jdbc.url", DerbyDialect.DEFAULT_URL);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaults;
	}

	
	/**
	 * Components set explicitly through the builder methods take precedence. Defaults are created
	 * only for what is still null at build time.
	 */
	private void setDefaultComponents() {
		if (serializer == null) {
			log.info("Using JSONSerializer as ContextStore serialization handler by default");
			// The default serialization handler
			serializer = new JSONSerializer();
		}
		if (storage == null) {
			log.info("Using JDBCStorage as ContextStore storage engine by default");
			if (jdbcDialect != null) {
				// A dialect chosen with jdbcDialect() is used only when no explicit storage was
				// given.
				storage = new JDBCStorage(jdbcDialect, properties);
			}
			else {
				storage = new JDBCStorage(properties);
			}
		}
	}
	
	
	/**
	 * Returns false on any load failure, including a null stream from a missing class path
	 * resource. The stream is always closed.
	 */
	private boolean loadProperties(InputStream in) {
		try {
			properties.load(in);
		} catch (Exception e) {
			return false;
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// ignore close failure
			}
		}
		return true;
	}
	
	
	private void loadSystemProperties() {
		// Load system properties
		for (Object key : System.getProperties().keySet()) {
			// The cast assumes every system property key is a String. A non-String key throws
			// ClassCastException.
			final String propName = (String) key;
			if (propName.startsWith(SYSTEM_PROPERTY_PREFIX)) {
				// The prefix is stripped, so -Dcom.sag.osami.contextstore.contextstore_id=x sets
				// contextstore_id=x.
				final String shortProp = propName.substring(SYSTEM_PROPERTY_PREFIX.length());
				properties.setProperty(shortProp, System.getProperty(propName));
				log.info("ContextStore property loaded from system properties: {}", propName);
			}
		}
	}
	
	
	/**
	 * Creates a new builder object. Uses default properties specified programatically,
	 * loads properties from system properties, contextstore.properties file in working directory
	 * and classpath root, then applies the given properties on top.
	 * 
	 * @param props Properties that override the loaded ones
	 */
	public ContextStoreBuilder(Properties props) {
		// Precedence, from low to high: built-in defaults, working-directory file, class path
		// file, system properties, then the given props.
		initialize();
		
		if (props != null) {
			for (Object pk : props.keySet()) {
				properties.setProperty((String)pk, props.getProperty((String)pk));
			}
		}
	}
	
	
	/**
	 * Creates a new builder object. It will load the properties from the default places 
	 * and then additionally from the specified file.
	 * 
	 * @param propsFile
	 */
	public ContextStoreBuilder(File propsFile) {
		initialize();
		
		try {
			// A missing file is ignored. An explicit file applies after system properties, so its
			// values override them.
			loadProperties(new FileInputStream(propsFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// ignore it
		}
	}
	
	
	/**
	 * Creates a new builder object
	 * Loads properties from system properties, contextstore.properties file in working directory
	 * and classpath root.
	 */
	public ContextStoreBuilder() {
		initialize();
	}
	
	
	private void initialize() {
		// Default properties
		properties = new Properties(defaultsProperties());
		
		// Try to load properties from contextstore.properties in working directory
		try {
			File propsFile = new File(PROPERTIES_FILENAME);
			if (loadProperties(new FileInputStream(propsFile))) {
				log.info("ContextStore properties loaded: {}", propsFile.getAbsolutePath());
			}
		} catch (FileNotFoundException e) {
			// ignore it
		}

		// Try to load properties from contextstore.properties in class path root
		if (loadProperties(this.getClass().getResourceAsStream("/" + PROPERTIES_FILENAME))) {
			log.info("ContextStore propreties loaded from class path");
		}
		
		loadSystemProperties();
	}
	
	
	/**
	 * Use a specific serialization handler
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
	 * Use a specific context store storage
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
	 * Choose which JDBC dialect to be used
	 * @param jdbcDialect
	 */
	public ContextStoreBuilder jdbcDialect(IJDBCDialect jdbcDialect) {
		if (jdbcDialect == null) {
			throw new NullPointerException();
		}
		this.jdbcDialect = jdbcDialect;
		log.info("Using {} as JDBCStorage dialect", jdbcDialect.getClass().getName());
		return this;
	}
	
	
	/**
	 * Sets the store ID
	 * Use this instead of setting the attribute {@link ContextStoreBuilder.CONFIG_STORE_ID CONFIG_STORE_ID}
	 * @param storeID
	 * @return this builder
	 */
	public ContextStoreBuilder storeID(String storeID) {
		if (storeID == null) {
			throw new NullPointerException();
		}
		properties.setProperty(CONFIG_STORE_ID, storeID);
		log.info("Using '{}' as ContextStore ID", storeID);
		return this;
	}


	/**
	 * Creates a ContextStore object
	 */
	public ContextStore build() {
		setDefaultComponents();

		// The ID can still be null here if no source set it, and the ContextStore constructor then
		// throws NullPointerException.
		return new ContextStore(serializer, storage, properties.getProperty(CONFIG_STORE_ID));
	}

}
