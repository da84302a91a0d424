/*
 * Drives the Swing ContextStoreUI window end to end against a Derby-backed store. Static helpers
 * run code on the event dispatch thread and return its result, collect components of a class from
 * a component tree, find and press buttons by label, and poll for a showing window of a class. The
 * test publishes an event, generates three more through ContextGeneratorDialog, and reruns a
 * parameterized query through QueryDialog. It then checks that a non-numeric count generates
 * nothing, and clears the log. The window is disposed after the test.
 */
package com.brirotra.osami.contextstore.ui;

import com.brirotra.osami.contextstore.ContextStore;
import com.brirotra.osami.contextstore.ContextStoreBuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Test;

import static com.brirotra.osami.EventCollector.until;
import static org.junit.Assert.*;

public class ContextStoreUITest {

	private ContextStoreUI ui;

	/**
	 * invokeAndWait blocks until the task has run on the EDT. A checked exception from the task is
	 * wrapped in RuntimeException, which invokeAndWait reports as InvocationTargetException.
	 */
	public static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/**
	 * Searches depth first in child order, so list positions follow the layout order that generate
	 * relies on.
	 */
	public static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	public static AbstractButton button(Container root, String text) {
		// Matches the exact label. findFirst().get() throws NoSuchElementException when no button
		// matches.
		return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Presses the button as a user would; a modal dialog it opens keeps the EDT. */
	public static void press(Container root, String text) {
		SwingUtilities.invokeLater(() -> button(root, text).doClick());
	}

	/**
	 * Polls Window.getWindows until a visible window of the given class appears.
	 */
	public static <T extends Window> T showing(Class<T> type) throws Exception {
		return type.cast(until(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return w;
				}
			}
			return null;
		}, w -> w != null));
	}

	private int rows(JTable table, String type) throws Exception {
		return onEdt(() -> {
			int n = 0;
			for (int i = 0; i < table.getRowCount(); i++) {
				// Column 2 holds the event type.
				n += type.equals(table.getValueAt(i, 2)) ? 1 : 0;
			}
			return n;
		});
	}

	private void generate(String count) throws Exception {
		press(ui, "Generate contexts");
		ContextGeneratorDialog dialog = showing(ContextGeneratorDialog.class);
		onEdt(() -> {
			List<JTextField> fields = find(dialog, JTextField.class);
			// Values go into the dialog's text fields in order. Only the first, the count, differs
			// between calls.
			String[] values = { count, "10", "generator", "Generated", "16" };
			for (int i = 0; i < values.length; i++) {
				fields.get(i).setText(values[i]);
			}
			return null;
		});
		press(dialog, "OK");
	}

	@Test
	public void theWindowShowsEventsGeneratesQueriesAndClears() throws Exception {
		Properties props = new Properties();
		props.setProperty("storage.jdbc.url", "jdbc:derby:target/db-ui;create=true");
		props.setProperty("storage.jdbc.autodrop", "true");
		ContextStore store = new ContextStoreBuilder(props).storeID("ui").build();
		ContextStoreUI.start(store);
		ui = showing(ContextStoreUI.class);
		assertEquals("ContextStore: ui", onEdt(ui::getTitle));
		JTable table = onEdt(() -> find(ui, JTable.class).get(0));

		store.newContextEvent("o", "Published", "hello", new Date());
		// A published event shows up as a new row in the window's table.
		until(() -> rows(table, "Published"), n -> n == 1);

		generate("3");
		until(() -> rows(table, "Generated"), n -> n == 3);
		// Column 3 of the newest row holds the value typed into the dialog's third field.
		assertEquals("generator", onEdt(() -> table.getValueAt(table.getRowCount() - 1, 3)));
		// Four stored events: the published one plus three generated ones.
		until(() -> store.query("SELECT * FROM contextstore").length, n -> n == 4);

		press(ui, "Query contexts");
		QueryDialog query = showing(QueryDialog.class);
		onEdt(() -> {
			JTextField text = find(query, JTextField.class).get(0);
			text.setText("SELECT * FROM contextstore WHERE type = ?");
			// setText fires no key events, so a key release for '?' is dispatched. After it, the
			// parameter table is expected to have a row whose column 1 gets the value bound to the
			// placeholder.
			text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SLASH, '?'));
			((DefaultTableModel) find(query, JTable.class).get(0).getModel()).setValueAt("Generated", 0, 1);
			return null;
		});
		press(query, "OK");
		// The query results are added to the table as three more "Generated" rows, for six in all.
		until(() -> rows(table, "Generated"), n -> n == 6);

		// "three" is not a number, so the dialog is expected to stay open after OK and is
		// cancelled below.
		generate("three");
		Thread.sleep(300);
		ContextGeneratorDialog dialog = showing(ContextGeneratorDialog.class);
		press(dialog, "Cancel");
		until(dialog::isShowing, showing -> !showing);
		// The refused count added no rows.
		assertEquals(6, rows(table, "Generated"));

		press(ui, "Clear log");
		until(() -> onEdt(table::getRowCount), n -> n == 0);
	}

	@After
	public void close() throws Exception {
		// ui stays null if the test failed before the window showed.
		if (ui != null) {
			onEdt(() -> {
				ui.dispose();
				return null;
			});
		}
	}
}
