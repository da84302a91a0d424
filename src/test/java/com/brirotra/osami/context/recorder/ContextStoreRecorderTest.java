/*
 * Records readings sent through a store without storage into a container file in a temporary
 * folder. A fresh recorder then replays a recording, and the test checks what a plain handler
 * receives. The collector all tells when the store has passed an event on, replayed collects the
 * replay's output, and the latch finished counts down when the replay ends or is stopped.
 */
package com.brirotra.osami.context.recorder;

import com.brirotra.osami.EventCollector;
import com.brirotra.osami.Reading;
import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextStore;
import com.brirotra.osami.context.recorder.storage.RecordingContainer.RecordingInfo;
import com.brirotra.osami.context.recorder.ui.ContextStoreRecorderUI;
import com.brirotra.osami.contextstore.ContextStore;
import com.brirotra.osami.contextstore.ContextStoreBuilder;
import com.brirotra.osami.contextstore.storage.impl.NullStorage;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.brirotra.osami.EventCollector.until;
import static com.brirotra.osami.contextstore.ui.ContextStoreUITest.*;
import static org.junit.Assert.*;

public class ContextStoreRecorderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ContextStore store = new ContextStoreBuilder().storeID("rec").storage(new NullStorage()).build();
	private final EventCollector all = new EventCollector();

	/** Records the readings with the given offsets in ms, one after the other, in a new recorder. */
	private URI record(File file, long... offsets) throws Exception {
		ContextStoreRecorder recorder = new ContextStoreRecorder();
		store.registerHandler(recorder);
		store.registerHandler(all, new String[] { IContextStore.TYPE_ALL });
		URI uri = file.toURI();
		recorder.openContainer(uri);
		recorder.startrecord(uri);
		long start = System.currentTimeMillis();
		for (int i = 0; i < offsets.length; i++) {
			// Each timestamp is start plus its offset, which sets the gap the replay waits. The
			// loop waits until the container holds i + 1 events before sending the next one, which
			// fixes their order in the file.
			store.newContextEvent("sensor", "rec", new Reading("C", i + 1), new Date(start + offsets[i]));
			int recorded = i + 1;
			until(() -> last(recorder).getEvents().size(), n -> n == recorded);
		}
		recorder.stoprecord();
		// A reading sent after stoprecord must reach all but stay out of the recording. The 100 ms
		// pause gives a late write time to show up.
		store.newContextEvent("sensor", "rec", new Reading("C", 0), new Date());
		all.await("rec", offsets.length + 1);
		Thread.sleep(100);
		assertEquals(offsets.length, last(recorder).getEvents().size());
		store.deregisterHandler(recorder);
		// Closing the container releases the file; the replaying recorder opens its own.
		recorder.curContainer.close();
		return uri;
	}

	private static RecordingInfo last(ContextStoreRecorder recorder) {
		List<RecordingInfo> recordings = recorder.curContainer.getRecordings();
		return recordings.get(recordings.size() - 1);
	}

	/** Replays the recording of that number in a new recorder, into the handler replayed. */
	private ContextStoreRecorder replay(File file, String number) throws Exception {
		ContextStoreRecorder recorder = new ContextStoreRecorder();
		store.registerHandler(recorder);
		store.registerHandler(replayed);
		// The three-argument URI puts the path in the scheme-specific part and the number in the
		// fragment, as startreplay expects, with "1" meaning the first recording.
		recorder.startreplay(new URI("file", file.toURI().getPath(), number));
		recorder.replay.runOnFinish(finished::countDown);
		return recorder;
	}

	private final EventCollector replayed = new EventCollector("rec");
	private final CountDownLatch finished = new CountDownLatch(1);

	private static List<Object> data(List<ContextEvent> events) {
		return events.stream().map(ContextEvent::getData).collect(Collectors.toList());
	}

	@Test
	public void recordsBetweenStartAndStopAndReplaysInOrder() throws Exception {
		File file = new File(folder.getRoot(), "container");
		record(file, 0, 200);

		List<RecordingInfo> recordings = replay(file, "1").curContainer.getRecordings();
		assertEquals(1, recordings.size());
		// One recording with two events is listed, and replayed receives Reading objects equal to
		// those recorded, in order. The replay then finishes within 5 seconds.
		assertTrue(recordings.get(0).toString(), recordings.get(0).toString().matches("#1 .* \\(2 events\\)"));
		assertEquals(List.of(new Reading("C", 1), new Reading("C", 2)), data(replayed.await("rec", 2)));
		assertTrue(finished.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void aReplayStopsEarlyAndAMissingRecordingIsRefused() throws Exception {
		File file = new File(folder.getRoot(), "container");
		// The 5000 ms gap keeps the replay asleep before its second event, so stopreplay
		// interrupts it there. With only one recording, number 2 is refused.
		record(file, 0, 5000);

		assertThrows(IllegalArgumentException.class, () -> replay(file, "2"));

		ContextStoreRecorder recorder = replay(file, "1");
		replayed.await("rec", 1);
		recorder.stopreplay();
		// stopreplay joins the thread, whose finally block has already run the finish task.
		assertEquals(0, finished.getCount());
		Thread.sleep(100);
		assertEquals(List.of(new Reading("C", 1)), data(replayed.events));
	}

	@Test
	public void theWindowKeepsReplayOffWhileRecording() throws Exception {
		File file = new File(folder.getRoot(), "container");
		record(file, 0);
		ContextStoreRecorder recorder = new ContextStoreRecorder();
		ContextStoreRecorderUI ui = onEdt(() -> new ContextStoreRecorderUI(recorder));
		try {
			onEdt(() -> {
				ui.setVisible(true);
				return null;
			});
			press(ui, "Select ...");
			JFileChooser chooser = find(showing(JDialog.class), JFileChooser.class).get(0);
			onEdt(() -> {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
				return null;
			});
			until(() -> onEdt(() -> button(ui, "Start recording").isEnabled()), enabled -> enabled);
			press(ui, "Start recording");
			assertTrue(onEdt(() -> button(ui, "Stop recording").isEnabled()));
			onEdt(() -> {
				// While recording is under way, choosing the combo box's second entry must still
				// leave Start replay disabled.
				find(ui, JComboBox.class).get(0).setSelectedIndex(1);
				return null;
			});
			assertFalse(onEdt(() -> button(ui, "Start replay").isEnabled()));
		} finally {
			// Disposal is queued on the event dispatch thread even when an assertion failed.
			SwingUtilities.invokeLater(ui::dispose);
		}
	}
}
