/*
 * A modal form that gathers settings for generated context events and hands them to the
 * ContextGenerator passed to its constructor. The constructor builds a grid of five label/field
 * rows (count, interval, origin, type, payload size with a unit) above an OK/Cancel row. OK parses
 * the fields, converts the payload size to bytes, calls generate and hides the dialog. Cancel and
 * the close box only hide it. The instance is reused, so typed values persist between showings.
 */
package com.brirotra.osami.contextstore.ui;

import com.brirotra.osami.context.gen.ContextGenerator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class ContextGeneratorDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField count;
	private JTextField interval;
	private JTextField contextOrigin;
	private JTextField contextType;
	private JTextField payloadSize;
	private ContextGenerator ctxGen;
	/**
	 * The selected index is used as a power of 1024, so the entry order Bytes, KB, MB must stay
	 * fixed.
	 */
	private JComboBox sizeUnit;

	class OkAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public OkAction() {
			putValue(NAME, "OK");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text. The
			// throw leaves this method before generate and setVisible(false), so the dialog stays
			// open.
			int _count = Integer.parseInt(count.getText());
			String _ctxOrigin = contextOrigin.getText();
			String _ctxType = contextType.getText();
			// Payload bytes are the typed number times 1024 raised to the unit index: 4 with KB
			// (index 1) gives 4096, and 4096 with Bytes (index 0) also gives 4096. The double is
			// narrowed to int, so 4096 MB (4294967296) saturates at Integer.MAX_VALUE.
			int _payloadSize = (int) (Integer.parseInt(payloadSize.getText()) * Math
					.pow(1024, sizeUnit.getSelectedIndex()));
			int _interval = Integer.parseInt(interval.getText());
			// The argument order differs from the on-screen order: origin, type, payload size,
			// count, interval.
			ctxGen.generate(_ctxOrigin, _ctxType, _payloadSize, _count, _interval);
			setVisible(false);
		}
	}

	class CancelAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public CancelAction() {
			putValue(NAME, "Cancel");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	}

	public ContextGeneratorDialog(Frame owner, ContextGenerator ctxGen) {
		// Modal, so a caller of setVisible(true) blocks until OK, Cancel or close hides the
		// dialog.
		super(owner, true);
		this.ctxGen = ctxGen;
		setTitle("Generate contexts");
		setResizable(false);
		setVisible(false);
		// Hiding rather than disposing keeps the instance for reuse. ContextStoreUI disposes it
		// when its own window closes.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		// Three grid columns (label, field, unit). Only column 1 has a nonzero weight, so it takes
		// any extra width.
		gbl_contentPanel.columnWidths = new int[] { 0, 0, 0, 0 };
		gbl_contentPanel.rowHeights = new int[] { 0, 0, 0, 0, 0, 0 };
		gbl_contentPanel.columnWeights = new double[] { 0.0, 1.0, 0.0,
				Double.MIN_VALUE };
		gbl_contentPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0,
				Double.MIN_VALUE };
		contentPanel.setLayout(gbl_contentPanel);

		JLabel lblCount = new JLabel("Count:");
		GridBagConstraints gbc_lblCount = new GridBagConstraints();
		gbc_lblCount.insets = new Insets(0, 0, 5, 5);
		gbc_lblCount.anchor = GridBagConstraints.EAST;
		gbc_lblCount.gridx = 0;
		gbc_lblCount.gridy = 0;
		contentPanel.add(lblCount, gbc_lblCount);

		count = new JTextField();
		count.setText("3");
		GridBagConstraints gbc_count = new GridBagConstraints();
		// The text fields span columns 1 and 2 so they line up with the payload field plus unit
		// combo in row 4.
		gbc_count.gridwidth = 2;
		gbc_count.insets = new Insets(0, 0, 5, 0);
		gbc_count.fill = GridBagConstraints.HORIZONTAL;
		gbc_count.gridx = 1;
		gbc_count.gridy = 0;
		contentPanel.add(count, gbc_count);
		count.setColumns(10);

		JLabel lblInterval = new JLabel("Interval (ms):");
		GridBagConstraints gbc_lblInterval = new GridBagConstraints();
		gbc_lblInterval.anchor = GridBagConstraints.EAST;
		gbc_lblInterval.insets = new Insets(0, 0, 5, 5);
		gbc_lblInterval.gridx = 0;
		gbc_lblInterval.gridy = 1;
		contentPanel.add(lblInterval, gbc_lblInterval);

		interval = new JTextField();
		interval.setText("2000");
		GridBagConstraints gbc_interval = new GridBagConstraints();
		gbc_interval.gridwidth = 2;
		gbc_interval.insets = new Insets(0, 0, 5, 0);
		gbc_interval.fill = GridBagConstraints.HORIZONTAL;
		gbc_interval.gridx = 1;
		gbc_interval.gridy = 1;
		contentPanel.add(interval, gbc_interval);
		interval.setColumns(10);

		JLabel lblOrigin = new JLabel("Context origin:");
		GridBagConstraints gbc_lblOrigin = new GridBagConstraints();
		gbc_lblOrigin.insets = new Insets(0, 0, 5, 5);
		gbc_lblOrigin.anchor = GridBagConstraints.EAST;
		gbc_lblOrigin.gridx = 0;
		gbc_lblOrigin.gridy = 2;
		contentPanel.add(lblOrigin, gbc_lblOrigin);

		contextOrigin = new JTextField();
		contextOrigin.setText("COM/SAG/OSAMI/GENERATED");
		GridBagConstraints gbc_contextOrigin = new GridBagConstraints();
		gbc_contextOrigin.gridwidth = 2;
		gbc_contextOrigin.insets = new Insets(0, 0, 5, 0);
		gbc_contextOrigin.fill = GridBagConstraints.HORIZONTAL;
		gbc_contextOrigin.gridx = 1;
		gbc_contextOrigin.gridy = 2;
		contentPanel.add(contextOrigin, gbc_contextOrigin);
		contextOrigin.setColumns(20);

		JLabel lblType = new JLabel("Context type:");
		GridBagConstraints gbc_lblType = new GridBagConstraints();
		gbc_lblType.insets = new Insets(0, 0, 5, 5);
		gbc_lblType.anchor = GridBagConstraints.EAST;
		gbc_lblType.gridx = 0;
		gbc_lblType.gridy = 3;
		contentPanel.add(lblType, gbc_lblType);

		contextType = new JTextField();
		contextType.setText("Generated");
		GridBagConstraints gbc_contextType = new GridBagConstraints();
		gbc_contextType.gridwidth = 2;
		gbc_contextType.insets = new Insets(0, 0, 5, 0);
		gbc_contextType.fill = GridBagConstraints.HORIZONTAL;
		gbc_contextType.gridx = 1;
		gbc_contextType.gridy = 3;
		contentPanel.add(contextType, gbc_contextType);
		contextType.setColumns(10);

		JLabel lblApproxPayloadSize = new JLabel("Approx. payload size:");
		GridBagConstraints gbc_lblApproxPayloadSize = new GridBagConstraints();
		gbc_lblApproxPayloadSize.anchor = GridBagConstraints.EAST;
		gbc_lblApproxPayloadSize.insets = new Insets(0, 0, 5, 5);
		gbc_lblApproxPayloadSize.gridx = 0;
		gbc_lblApproxPayloadSize.gridy = 4;
		contentPanel.add(lblApproxPayloadSize, gbc_lblApproxPayloadSize);

		payloadSize = new JTextField();
		payloadSize.setText("4096");
		GridBagConstraints gbc_payloadSize = new GridBagConstraints();
		// This field spans only column 1, leaving column 2 for the unit combo. That is why its
		// right inset is 5 like the labels.
		gbc_payloadSize.insets = new Insets(0, 0, 5, 5);
		gbc_payloadSize.fill = GridBagConstraints.HORIZONTAL;
		gbc_payloadSize.gridx = 1;
		gbc_payloadSize.gridy = 4;
		contentPanel.add(payloadSize, gbc_payloadSize);
		payloadSize.setColumns(10);

		sizeUnit = new JComboBox();
		// The order here defines the exponent used in OkAction: index 0 = bytes, 1 = KB, 2 = MB.
		sizeUnit.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Bytes", "KB", "MB" }));
		GridBagConstraints gbc_sizeUnit = new GridBagConstraints();
		gbc_sizeUnit.insets = new Insets(0, 0, 5, 0);
		gbc_sizeUnit.fill = GridBagConstraints.HORIZONTAL;
		gbc_sizeUnit.gridx = 2;
		gbc_sizeUnit.gridy = 4;
		contentPanel.add(sizeUnit, gbc_sizeUnit);
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton(new OkAction());
		buttonPane.add(okButton);
		// Pressing Enter in any field fires OK.
		getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton(new CancelAction());
		buttonPane.add(cancelButton);
		// pack must come before setLocationRelativeTo, which centres using the current size.
		pack();
		setLocationRelativeTo(owner);
	}
}
