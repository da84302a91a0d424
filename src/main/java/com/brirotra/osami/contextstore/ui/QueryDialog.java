/*
 * A modal dialog for running a query against the owning ContextStoreUI's store with positional
 * parameters. A key listener keeps one table row per '?' in the query text. OK hides the dialog,
 * converts each parameter cell to a Long, Double, Boolean or String, calls ctxStore.query and
 * passes every returned event to ui.handleContextEvent. Results therefore show up as rows in the
 * main log table rather than in this dialog.
 */
package com.brirotra.osami.contextstore.ui;

import com.brirotra.osami.api.context.ContextEvent;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class QueryDialog extends JDialog {
	private static final long serialVersionUID = 4882062769624662440L;
	private final JPanel contentPanel = new JPanel();
	private JTextField queryText;
	private JTable paramsTable;

	/**
	 * Keeps one parameter row per '?' placeholder in the query text.
	 */
	private class ParamSync extends KeyAdapter {
		@Override
		public void keyReleased(KeyEvent e) {
			// Every '?' is counted, including any inside quoted literals in the query text.
			int qmarks = 0;
			for (char c : queryText.getText().toCharArray()) {
				if (c != '?')
					continue;
				qmarks++;
			}
			int rows = params.getRowCount();
			// Example: 3 marks and 1 row gives diff 2, adding rows 2 and 3. Dropping back to 1
			// mark gives diff -2, removing the last two rows whichever '?' was deleted. Values in
			// the remaining rows are kept.
			int diff = qmarks - rows;
			if (diff < 0) {
				for (int i = diff; i < 0; i++)
					params.removeRow(params.getRowCount() - 1);
			} else if (diff > 0) {
				for (int i = 0; i < diff; i++)
					params.addRow(new Object[] { rows + i + 1, "" });
			}
		}
	}

	private class CancelAction extends AbstractAction {
		private static final long serialVersionUID = 6237425581699255456L;

		private CancelAction() {
			putValue(NAME, "Cancel");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	}

	private class OkAction extends AbstractAction {
		private static final long serialVersionUID = -5365880049322230784L;

		private OkAction() {
			putValue(NAME, "OK");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Hiding first releases the modal block before the query runs.
			QueryDialog.this.setVisible(false);
			// ui.ctxStore is the package-private field set by setContextStore in ContextStoreUI.
			for (ContextEvent ce : ui.ctxStore.query(queryText.getText(),
					getParams())) {
				ui.handleContextEvent(ce);
			}
		}

		private Object[] getParams() {
			Object[] _params = new Object[params.getRowCount()];
			for (int i = 0; i < params.getRowCount(); i++) {
				// Column 1 holds the value text. New rows start as "", which falls through
				// parseParam to the empty string.
				_params[i] = parseParam((String) params.getValueAt(i, 1));
			}
			return _params;
		}

		/**
		 * Tried in order Long, Double, Boolean, String. "42" gives Long 42, "4.5" and "1e3" give
		 * Doubles, "NaN" gives Double NaN, "TRUE" gives Boolean.TRUE. " 5" fails Long.valueOf but
		 * Double.valueOf trims whitespace, so it gives 5.0.
		 */
		private Object parseParam(String param) {
			try {
				return Long.valueOf(param);
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(param);
				} catch (NumberFormatException ex) {
					if ("true".equalsIgnoreCase(param))
						return Boolean.TRUE;
					if ("false".equalsIgnoreCase(param))
						return Boolean.FALSE;
					return param;
				}
			}
		}
	}

	private ContextStoreUI ui;

	private DefaultTableModel params;

	public QueryDialog(ContextStoreUI ui) {
		super(ui, true);
		this.ui = ui;
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// A fixed size is used instead of pack, and it is set before setLocationRelativeTo so the
		// centring uses it.
		setSize(450, 200);
		setTitle("Query context events");
		setVisible(false);
		setLocationRelativeTo(ui);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[] { 0, 0, 0 };
		gbl_contentPanel.rowHeights = new int[] { 0, 0, 0 };
		gbl_contentPanel.columnWeights = new double[] { 0.0, 1.0,
				Double.MIN_VALUE };
		// Row 1 (the parameter table) takes all extra height.
		gbl_contentPanel.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		contentPanel.setLayout(gbl_contentPanel);

		JLabel lblQuery = new JLabel("Query:");
		GridBagConstraints gbc_lblQuery = new GridBagConstraints();
		gbc_lblQuery.insets = new Insets(0, 0, 5, 5);
		gbc_lblQuery.anchor = GridBagConstraints.EAST;
		gbc_lblQuery.gridx = 0;
		gbc_lblQuery.gridy = 0;
		contentPanel.add(lblQuery, gbc_lblQuery);

		queryText = new JTextField();
		queryText.setText("SELECT * FROM CONTEXTSTORE");
		GridBagConstraints gbc_queryText = new GridBagConstraints();
		gbc_queryText.insets = new Insets(0, 0, 5, 0);
		gbc_queryText.fill = GridBagConstraints.HORIZONTAL;
		gbc_queryText.gridx = 1;
		gbc_queryText.gridy = 0;
		contentPanel.add(queryText, gbc_queryText);
		queryText.setColumns(10);
		Vector<String> colNames = new Vector<String>();
		colNames.add("Parameter index");
		colNames.add("Parameter value");
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		paramsTable = new JTable(rows, colNames);
		// JTable(Vector, Vector) creates a DefaultTableModel, so the cast holds; ParamSync and
		// getParams work on this model.
		params = (DefaultTableModel) paramsTable.getModel();
		JScrollPane scrollTable = new JScrollPane(paramsTable);
		GridBagConstraints gbc_table = new GridBagConstraints();
		gbc_table.fill = GridBagConstraints.BOTH;
		gbc_table.gridx = 1;
		gbc_table.gridy = 1;
		contentPanel.add(scrollTable, gbc_table);
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton(new OkAction());
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton(new CancelAction());
		buttonPane.add(cancelButton);
		queryText.addKeyListener(new ParamSync());

	}

}
