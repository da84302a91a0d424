/*
 * A Swing frame that acts as a context handler for one store and logs each received context event
 * as a table row. It has buttons to clear the log, open the generator and query dialogs, and
 * optionally open a recorder window. setContextStore creates the generator and both dialogs, and
 * initComponents reads the store's ID, so the store must be set before start() runs. Events are
 * appended on the event dispatch thread. Closing the frame disposes the dialogs, cancels
 * generation and deregisters the handler.
 */
package com.brirotra.osami.contextstore.ui;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.api.context.IContextStore;
import com.brirotra.osami.context.gen.ContextGenerator;
import com.brirotra.osami.context.recorder.ui.ContextStoreRecorderUI;
import com.brirotra.osami.contextstore.ContextStoreBuilder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class ContextStoreUI extends JFrame implements IContextHandler {
	private static final long serialVersionUID = -5437169417236667252L;

	/**
	 * Registers a new GUI as handler of the provided context store and
	 * builds and shows it on the event dispatch thread
	 * 
	 * @param cs
	 *            the context store
	 */
	public static void start(IContextStore cs) {
		// The handler is registered before the GUI is built. The later csui.start() on the event
		// thread relies on setContextStore having already run.
		ContextStoreUI csui = new ContextStoreUI();
		cs.registerHandler(csui);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				csui.start();
			}
		});
	}

	/**
	 * Starts the GUI outside OSGi, on a store built from the settings
	 */
	public static void main(String[] args) {
		start(new ContextStoreBuilder().build());
	}

	IContextStore ctxStore;
	private ContextGenerator ctxGen;
	private ContextGeneratorDialog genDiag;
	/**
	 * JTable(Vector, Vector) backs a DefaultTableModel with this same vector. Clearing it
	 * therefore empties the table once the model is notified.
	 */
	private Vector<Vector<String>> log;
	private JTable logTable;

	private QueryDialog queryDiag;

	public ContextStoreUI() {
		// Stays DISPOSE_ON_CLOSE until initComponents switches to EXIT_ON_CLOSE after the frame is
		// shown.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		cleanupOnClose();
	}

	public void start() {
		initComponents();
	}

	private JPanel buttons = new JPanel();

	private void initComponents() {
		log = new Vector<Vector<String>>();
		Vector<String> logCols = new Vector<String>(Arrays
				.asList(new String[] { "Time", "Time (Ctx)", "Type", "Origin",
						"CtxStore", "Data" }));
		// One preferred width per column, in the order of logCols.
		int[] colWidths = new int[] { 60, 60, 80, 80, 80, 250 };
		logTable = new JTable(log, logCols);
		logTable.setFillsViewportHeight(true);
		for (int i = 0; i < colWidths.length; i++)
			logTable.getColumnModel().getColumn(i)
					.setPreferredWidth(colWidths[i]);
		JButton clearButton = new JButton(new AbstractAction() {
			private static final long serialVersionUID = -5085219852123615958L;
			{
				putValue(NAME, "Clear log");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// After mutating the shared vector directly, fireTableDataChanged is needed or the
				// view keeps showing the old rows.
				log.clear();
				((DefaultTableModel) logTable.getModel()).fireTableDataChanged();
			}

		});
		JButton genButton = new JButton(new AbstractAction() {
			private static final long serialVersionUID = -2944424121919054872L;
			{
				putValue(NAME, "Generate contexts");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				genDiag.setVisible(true);
			}

		});

		JButton queryButton = new JButton(new AbstractAction() {
			private static final long serialVersionUID = 2560945249687669333L;
			{
				putValue(NAME, "Query contexts");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				queryDiag.setVisible(true);
			}

		});
		buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttons.add(clearButton);
		buttons.add(genButton);
		buttons.add(queryButton);
		getContentPane().add(new JScrollPane(logTable), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.PAGE_END);
		pack();
		setVisible(true);
		setTitle("ContextStore: " + ctxStore.getStoreID());
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

	private void cleanupOnClose() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Order matters: the dialogs go first, then generation is cancelled, then the
				// handler is deregistered so no further rows are queued for the closed frame. This
				// needs the objects created in setContextStore.
				queryDiag.dispose();
				genDiag.dispose();
				ctxGen.cancel();
				ctxStore.deregisterHandler(ContextStoreUI.this);
			}
		});
	}

	@Override
	public String[] getDefaultContextTypes() {
		return new String[] { "*" };
	}

	@Override
	public void setContextStore(IContextStore contextStore) {
		this.ctxStore = contextStore;
		// Each call builds a new generator and new dialogs bound to the given store, with this
		// frame as their owner.
		ctxGen = new ContextGenerator(ctxStore);
		genDiag = new ContextGeneratorDialog(this, ctxGen);
		queryDiag = new QueryDialog(this);
	}

	/**
	 * SimpleDateFormat is not thread-safe. Here it is used only inside invokeLater runnables,
	 * which all run on the event thread.
	 */
	DateFormat dateFmt = new SimpleDateFormat("HH:mm:ss.SSS");
	private static final int MAX_DATASTR_LEN = 60;

	@Override
	public void handleContextEvent(final ContextEvent context) {
		// Events may arrive on any thread, including results replayed by QueryDialog, so the row
		// is always added through the event queue.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				String dataStr = formatPayload(context.getData());
				Vector<String> row = new Vector<String>(6);
				// First column is the time of receipt; the second is the event's own timestamp.
				row.add(dateFmt.format(new Date()));
				row.add(dateFmt.format(context.getTimestamp()));
				row.add(context.getType());
				row.add(context.getOriginID());
				row.add(context.getContextStoreOriginID());
				row.add(dataStr);
				((DefaultTableModel) logTable.getModel()).addRow(row);

			}
		});
	}

	/**
	 * Null gives "". Arrays go through Arrays.toString so their elements are shown. Text of 60 or
	 * more characters keeps its first 57 plus "...": a 100-character payload becomes exactly 60
	 * characters, while 59 characters pass unchanged.
	 */
	private static String formatPayload(Object payload) {
		if (payload == null)
			return "";
		String str;
		if (payload instanceof Object[])
			str = Arrays.toString((Object[]) payload);
		else
			str = payload.toString();
		if (str.length() < MAX_DATASTR_LEN)
			return str;
		return str.substring(0, MAX_DATASTR_LEN - 3) + "...";
	}

	public void enableRecorderUI(final ContextStoreRecorderUI recui) {
		// The recorder window is positioned next to this frame; its button is appended after the
		// existing three.
		recui.setLocationRelativeTo(this);
		JButton recButton = new JButton(new AbstractAction() {

			private static final long serialVersionUID = 7207897919629794192L;

			{
				putValue(NAME, "Record/replay");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				recui.setVisible(true);
			}
		});
		buttons.add(recButton);
	}
}
