package com.brirotra.osami.context.recorder;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextStore;
import com.brirotra.osami.context.recorder.storage.RecordingContainer;
import com.brirotra.osami.contextstore.serialization.ISerializedContextHandler;
import com.brirotra.osami.contextstore.serialization.ISerializedContextReceiver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the events of a store into a container file and replays recordings into it. As a
 * serialized handler of every type it gets each stored event as [class, json]. Its bundle start
 * registers it, so that the store hands it the store and the window finds it.
 */
public class ContextStoreRecorder implements BundleActivator, ISerializedContextHandler {

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Public because the window reads and uses the open container directly. Null until
	 * openContainer succeeds.
	 */
	public RecordingContainer curContainer;
	/**
	 * Replaced on each startreplay. The window registers its finish callback on the current one.
	 */
	public Replay replay;
	private ISerializedContextReceiver store;

	@Override
	public void start(BundleContext context) throws Exception {
		context.registerService(new String[] { ContextStoreRecorder.class.getName(),
				ISerializedContextHandler.class.getName() }, this, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

	@Override
	public void handleContextEvent(ContextEvent contextEvent) {
		// Read once, so the null check and the record call use the same container even if
		// openContainer swaps it meanwhile.
		RecordingContainer container = curContainer;
		if (container != null) {
			try {
				container.record(contextEvent);
			} catch (IOException e) {
				log.error("Recording of a ContextEvent failed", e);
			}
		}
	}

	@Override
	public void setContextStore(IContextStore contextStore) {
		// The cast fails with ClassCastException for a store that is not an
		// ISerializedContextReceiver.
		store = (ISerializedContextReceiver) contextStore;
	}

	@Override
	public String[] getDefaultContextTypes() {
		return new String[] { IContextStore.TYPE_ALL };
	}

	/**
	 * Opens the container file at the URI's path, creating it when it does not exist.
	 */
	public void openContainer(URI container) throws IOException {
		File file = new File(container.getPath());
		// Reopening the file that is already open returns early and keeps its recording state.
		if (curContainer != null && curContainer.getFile().equals(file)) {
			return;
		}
		// The open container stays if the new one can't be read.
		RecordingContainer opened = new RecordingContainer(file);
		if (curContainer != null) {
			curContainer.close();
		}
		curContainer = opened;
	}

	public void startrecord(URI container) throws IOException {
		openContainer(container);
		curContainer.startRecording();
	}

	public void stoprecord() {
		// Needs an open container. Before any openContainer this throws NullPointerException.
		curContainer.stopRecording();
	}

	/**
	 * @param recording
	 *            the path names the container, the fragment the recording's number (1 = first)
	 */
	public void startreplay(URI recording) throws IOException {
		openContainer(recording);
		// The fragment must be a decimal number, and a missing one makes parseInt throw
		// NumberFormatException. For example, "#2" selects recordings.get(1).
		int number = Integer.parseInt(recording.getFragment());
		List<RecordingContainer.RecordingInfo> recordings = curContainer.getRecordings();
		if (number < 1 || number > recordings.size()) {
			throw new IllegalArgumentException("No recording #" + number + " in " + curContainer.getFile());
		}
		replay = new Replay(store, recordings.get(number - 1).getEvents());
		replay.start();
	}

	public void stopreplay() throws InterruptedException {
		// The interrupt ends the replay's sleep. join then waits until the thread, and with it the
		// finish task, has ended.
		replay.interrupt();
		replay.join();
	}
}
