/*
 * Provides a Swing window for driving a ContextStoreRecorder: the user picks a container file,
 * records into it, and replays a chosen recording from it. The recorder and its current container
 * are shared with the nested actions, which call the recorder first and then switch the buttons
 * between the idle, recording and replaying states. Every button starts disabled except the file
 * selector, so a container must be opened before recording, and a recording must be selected
 * before replay. Each failure from the recorder is shown in an error dialog instead of being
 * thrown.
 */
package com.brirotra.osami.context.recorder.ui;

import com.brirotra.osami.context.recorder.ContextStoreRecorder;
import com.brirotra.osami.context.recorder.storage.RecordingContainer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ContextStoreRecorderUI extends JFrame {
	private static final long serialVersionUID = 7054529296296109423L;

	/**
	 * Null until a container has been opened; start recording and start replay both read it.
	 */
	private File recordingContainer;

	private JPanel contentPane;
	private JTextField containerPath;
	private JButton containerSelect;
	private JComboBox recordingsList;
	private JButton startRecording;
	private JButton stopRecording;
	private JButton startReplay;
	private JButton stopReplay;

	private ContextStoreRecorder rec;

	/**
	 * Shared with the close listener and RecordingSelected, which both read it.
	 */
	private boolean isRecording;

	/**
	 * Casts to ContextStoreRecorder, so an argument of any other type fails here with
	 * ClassCastException.
	 */
	public ContextStoreRecorderUI(Object rec) {
		this((ContextStoreRecorder) rec);
	}

	public ContextStoreRecorderUI(ContextStoreRecorder rec) {
		// Assigned before the listener and actions are built, because they all read rec.
		this.rec = rec;
		cleanupOnClose();
		init();
	}

	/**
	 * windowClosed fires only when the frame is disposed; the close button only hides it
	 * (HIDE_ON_CLOSE), so a recording in progress keeps running while the window is hidden.
	 */
	private void cleanupOnClose() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (isRecording) {
					try {
						rec.curContainer.stopRecording();
						rec.curContainer.close();
					} catch (IOException ex) {
						showError(ex.getMessage());
					}
				}
			}
		});
	}

	private void init() {
		setVisible(false);
		setResizable(false);
		setTitle("ContextRecorder");
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		JPanel mainPanel = new JPanel();
		contentPane.add(mainPanel, BorderLayout.CENTER);
		GridBagLayout gbl_mainPanel = new GridBagLayout();
		gbl_mainPanel.columnWidths = new int[4];
		gbl_mainPanel.rowHeights = new int[3];
		// Column 1, the path field and list, takes all extra width; the trailing Double.MIN_VALUE
		// entries are the usual GridBagLayout filler.
		gbl_mainPanel.columnWeights = new double[] { 0.0, 1.0, 0.0,
				Double.MIN_VALUE };
		gbl_mainPanel.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		mainPanel.setLayout(gbl_mainPanel);

		JLabel lblLocation = new JLabel("Location:");
		GridBagConstraints gbc_lblLocation = new GridBagConstraints();
		gbc_lblLocation.anchor = GridBagConstraints.EAST;
		gbc_lblLocation.insets = new Insets(0, 0, 5, 5);
		gbc_lblLocation.gridx = 0;
		gbc_lblLocation.gridy = 0;
		mainPanel.add(lblLocation, gbc_lblLocation);

		containerPath = new JTextField();
		containerPath.setEditable(false);
		GridBagConstraints gbc_containerPath = new GridBagConstraints();
		gbc_containerPath.insets = new Insets(0, 0, 5, 5);
		gbc_containerPath.fill = GridBagConstraints.HORIZONTAL;
		gbc_containerPath.gridx = 1;
		gbc_containerPath.gridy = 0;
		mainPanel.add(containerPath, gbc_containerPath);
		containerPath.setColumns(10);

		containerSelect = new JButton(new SelectContainer());
		GridBagConstraints gbc_containerSelect = new GridBagConstraints();
		gbc_containerSelect.insets = new Insets(0, 0, 5, 0);
		gbc_containerSelect.gridx = 2;
		gbc_containerSelect.gridy = 0;
		mainPanel.add(containerSelect, gbc_containerSelect);

		JLabel lblRecordings = new JLabel("Recordings:");
		GridBagConstraints gbc_lblRecordings = new GridBagConstraints();
		gbc_lblRecordings.anchor = GridBagConstraints.EAST;
		gbc_lblRecordings.insets = new Insets(0, 0, 0, 5);
		gbc_lblRecordings.gridx = 0;
		gbc_lblRecordings.gridy = 1;
		mainPanel.add(lblRecordings, gbc_lblRecordings);

		recordingsList = new JComboBox();
		recordingsList.addActionListener(new RecordingSelected());
		GridBagConstraints gbc_recordingsList = new GridBagConstraints();
		gbc_recordingsList.gridwidth = 2;
		gbc_recordingsList.insets = new Insets(0, 0, 0, 5);
		gbc_recordingsList.fill = GridBagConstraints.HORIZONTAL;
		gbc_recordingsList.gridx = 1;
		gbc_recordingsList.gridy = 1;
		mainPanel.add(recordingsList, gbc_recordingsList);

		JPanel buttonPanel = new JPanel();
		FlowLayout fl_buttonPanel = (FlowLayout) buttonPanel.getLayout();
		fl_buttonPanel.setAlignment(FlowLayout.LEFT);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		startRecording = new JButton(new StartRecording());
		buttonPanel.add(startRecording);

		stopRecording = new JButton(new StopRecording());
		buttonPanel.add(stopRecording);

		startReplay = new JButton(new StartReplay());
		buttonPanel.add(startReplay);

		stopReplay = new JButton(new StopReplay());
		buttonPanel.add(stopReplay);

		pack();
	}

	private class StartRecording extends AbstractAction {
		private static final long serialVersionUID = -8342589869413878590L;

		public StartRecording() {
			putValue(NAME, "Start recording");
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// The buttons change only if startrecord returns normally; on any Throwable the
				// state stays as it was and the message is shown.
				rec.startrecord(recordingContainer.toURI());
				isRecording = true;
				startRecording.setEnabled(false);
				stopRecording.setEnabled(true);
				startReplay.setEnabled(false);
			} catch (Throwable ex) {
				showError(ex.getMessage());
			}
		}
	}

	private class StopRecording extends AbstractAction {
		private static final long serialVersionUID = -7297109369465851502L;

		public StopRecording() {
			putValue(NAME, "Stop recording");
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				rec.stoprecord();
				isRecording = false;
				// Refreshing leaves the blank first entry selected, so the check below normally
				// disables replay until the user picks a recording.
				refreshRecordingsList();
				startRecording.setEnabled(true);
				stopRecording.setEnabled(false);
				startReplay.setEnabled(recordingsList.getSelectedIndex() > 0);
			} catch (Throwable ex) {
				showError(ex.getMessage());
			}
		}
	}

	private class StartReplay extends AbstractAction {
		private static final long serialVersionUID = 4997639481084267970L;

		public StartReplay() {
			putValue(NAME, "Start replay");
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// The index counts the blank entry at 0, so the first recording is 1; for
				// container /data/r.bin and the second recording the URI is file:/data/r.bin#2.
				int recNum = recordingsList.getSelectedIndex();
				URI replayuri;
				try {
					// the selected recording's index is passed as the URI fragment
					replayuri = new URI("file",
							recordingContainer.toURI().getPath(),
							String.valueOf(recNum));
					rec.startreplay(replayuri);
					// The finish callback queues its button changes on the Swing event thread with
					// invokeLater, whichever thread invokes it, restoring the idle state without a
					// stop click.
					rec.replay.runOnFinish(new Runnable() {
						@Override
						public void run() {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									stopReplay.setEnabled(false);
									startReplay.setEnabled(true);
									startRecording.setEnabled(true);
								}
							});
						}
					});
					// Set after runOnFinish is registered, so both recording and a second replay
					// are blocked while this one runs.
					startReplay.setEnabled(false);
					stopReplay.setEnabled(true);
					startRecording.setEnabled(false);
				} catch (URISyntaxException e1) {
				}
			} catch (Throwable ex) {
				showError(ex.getMessage());
			}
		}
	}

	private class StopReplay extends AbstractAction {
		private static final long serialVersionUID = 8979632174955283298L;

		public StopReplay() {
			putValue(NAME, "Stop replay");
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Restores the idle state by hand, the same changes the finish callback makes.
				rec.stopreplay();
				stopReplay.setEnabled(false);
				startReplay.setEnabled(true);
				startRecording.setEnabled(true);
			} catch (Throwable ex) {
				showError(ex.getMessage());
			}
		}
	}

	private class SelectContainer extends AbstractAction {
		private static final long serialVersionUID = -8366768388057118730L;

		/**
		 * One chooser is kept for the action's lifetime, so each dialog opens in the directory
		 * last used.
		 */
		private JFileChooser fc;

		public SelectContainer() {
			putValue(NAME, "Select ...");
			fc = new JFileChooser();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int ret = fc.showDialog(ContextStoreRecorderUI.this, "Select");
			// A cancelled or closed dialog leaves the container, path and buttons unchanged.
			if (ret == JFileChooser.APPROVE_OPTION) {
				File selected = fc.getSelectedFile();
				try {
					// The selected file is kept only once it opened, so a later start recording
					// uses the container that the path shows.
					rec.openContainer(selected.toURI());
					recordingContainer = selected;
					refreshRecordingsList();
					containerPath.setText(recordingContainer.getAbsolutePath());
					startRecording.setEnabled(true);
				} catch (Throwable ex) {
					showError(ex.getMessage());
				}
			}
		}
	}

	private class RecordingSelected implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Index 0 is the blank placeholder, so only positive indices count as a selected
			// recording.
			int selectedRec = recordingsList.getSelectedIndex();
			// Also fires while refreshRecordingsList adds items, keeping the replay button in step
			// with the rebuilt list; it stays off while recording or replaying.
			startReplay.setEnabled(selectedRec > 0 && !isRecording && !stopReplay.isEnabled());
		}
	}

	/**
	 * Modal and centred on this frame; it blocks the event thread until dismissed.
	 */
	private void showError(String msg) {
		JOptionPane.showMessageDialog(this, msg, "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Reads rec.curContainer, so a container must already be open; the blank item first keeps list
	 * indices one above positions in getRecordings.
	 */
	private void refreshRecordingsList() {
		// Clearing and re-adding fires RecordingSelected for the changes, which re-evaluates the
		// replay button.
		recordingsList.removeAllItems();
		recordingsList.addItem("");
		for (RecordingContainer.RecordingInfo ri : rec.curContainer.getRecordings()) {
			recordingsList.addItem(ri);
		}
	}
}
