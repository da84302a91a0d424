/*
 * Checks where ContextStoreBuilder takes its settings from: a contextstore.properties file in the
 * working directory, system properties with the contextstore prefix, builder calls, a Properties
 * object, and the built-in Derby defaults.
 */
package com.brirotra.osami.contextstore;

import com.brirotra.osami.contextstore.storage.impl.JDBCStorage;
import com.brirotra.osami.contextstore.storage.impl.NullStorage;
import com.brirotra.osami.contextstore.storage.jdbc.DerbyDialect;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import static org.junit.Assert.*;

public class ContextStoreBuilderTest {

	@Test
	public void settingsComeFromTheFileThenSystemPropertiesThenTheBuilder() throws Exception {
		File file = new File("contextstore.properties");
		File db = new File("target/db-builder");
		Files.write(file.toPath(), ("contextstore_id=fromFile\n"
				+ "storage.jdbc.url=jdbc:derby:" + db + ";create=true\n").getBytes());
		try {
			assertEquals("fromFile", new ContextStoreBuilder().build().getStoreID());
			// Derby writes service.properties into a database directory it creates, which shows
			// that the file's URL was used.
			assertTrue(new File(db, "service.properties").isFile());

			// A system property outranks the file, and a builder call outranks both. Both the file
			// and the property are removed in finally.
			System.setProperty("com.brirotra.osami.contextstore.contextstore_id", "fromSystem");
			assertEquals("fromSystem", new ContextStoreBuilder().storage(new NullStorage()).build().getStoreID());
			assertEquals("fromBuilder",
					new ContextStoreBuilder().storeID("fromBuilder").storage(new NullStorage()).build().getStoreID());
		} finally {
			file.delete();
			System.clearProperty("com.brirotra.osami.contextstore.contextstore_id");
		}
	}

	@Test
	public void aDialectSetOnTheBuilderIsUsed() {
		AtomicBoolean used = new AtomicBoolean();
		Properties props = new Properties();
		props.setProperty("storage.jdbc.url", "jdbc:derby:target/db-dialect;create=true");
		props.setProperty("storage.jdbc.autodrop", "true");
		// The anonymous dialect records that its createTable ran while the store was built.
		new ContextStoreBuilder(props).jdbcDialect(new DerbyDialect() {
			@Override
			public String createTable() {
				used.set(true);
				return super.createTable();
			}
		}).build();
		assertTrue(used.get());
	}

	@Test
	public void theDefaultsNameTheStoreAfterTheHostAndKeepItInDerbyUnderHome() throws Exception {
		File home = new File(System.getProperty("user.home"), ".ContextStore");
		// Building with defaults names the store after the local host, uses JDBC storage, and
		// creates the database under .ContextStore in the user's home.
		assertEquals("jdbc:derby:" + home + ";create=true;user=osami;password=osami", DerbyDialect.DEFAULT_URL);
		ContextStore store = new ContextStoreBuilder().build();
		assertEquals(InetAddress.getLocalHost().getHostName(), store.getStoreID());
		assertTrue(store.getStorage() instanceof JDBCStorage);
		assertTrue(new File(home, "service.properties").isFile());
	}
}
