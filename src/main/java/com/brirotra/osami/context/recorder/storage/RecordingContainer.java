package com.brirotra.osami.context.recorder.storage;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.contextstore.serialization.json.JSONSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One file holding any number of recordings of serialized context events, one JSON line each:
 * a line with <code>start</code> begins a recording, the event lines after it belong to it.
 */
public class RecordingContainer {

	/** One line of the file. */
	static class Line {
		/**
		 * A boxed start. Non-null marks a start line; null marks an event line, whose data the
		 * other fields hold.
		 */
		public Long start;
		public long time;
		public String originID;
		public String type;
		public String[] data;
		public String contextStoreOriginID;
	}

	/** A recording as the window lists it. */
	public static class RecordingInfo {
		private final int number;
		private final Date start;
		private final List<ContextEvent> events = new ArrayList<ContextEvent>();

		RecordingInfo(int number, Date start) {
			this.number = number;
			this.start = start;
		}

		/**
		 * @return the recorded events, in the order they came, their data as [class, json]
		 */
		public List<ContextEvent> getEvents() {
			// A copy, so callers cannot change the recording.
			return new ArrayList<ContextEvent>(events);
		}

		@Override
		public String toString() {
			// %<tT reuses the start date for the time of day, giving number, date, time and event
			// count.
			return String.format("#%d %tF %<tT (%d events)", number, start, events.size());
		}
	}

	private final File file;
	private final List<RecordingInfo> recordings = new ArrayList<RecordingInfo>();
	private final Writer out;
	private RecordingInfo recording;

	/**
	 * Opens the container file, creating it when it does not exist.
	 */
	public RecordingContainer(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			try (BufferedReader in = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
				for (String json; (json = in.readLine()) != null;) {
					// Each line is one JSON object. An event line before the first start line
					// makes add fail with IndexOutOfBoundsException.
					add(JSONSerializer.getJSON().readValue(json, Line.class));
				}
			}
		}
		// Opened for appending, so existing recordings stay and new lines go after them.
		out = new FileWriter(file, StandardCharsets.UTF_8, true);
	}

	private void add(Line line) {
		if (line.start != null) {
			// Numbers count start lines in file order from 1, so number n sits at index n - 1.
			recordings.add(new RecordingInfo(recordings.size() + 1, new Date(line.start)));
		} else {
			// Events read back carry a null ID and their data exactly as stored.
			recordings.get(recordings.size() - 1).events.add(new ContextEvent(null, line.data, line.originID,
					new Date(line.time), line.type, line.contextStoreOriginID));
		}
	}

	private void write(Line line) throws IOException {
		add(line);
		out.write(JSONSerializer.getJSON().writeValueAsString(line) + "\n");
		// Flushed per line, so the file holds each event as soon as it is recorded.
		out.flush();
	}

	public File getFile() {
		return file;
	}

	/**
	 * All writes hold this object's lock, so lines from concurrent calls do not interleave.
	 */
	public synchronized void startRecording() throws IOException {
		Line line = new Line();
		line.start = System.currentTimeMillis();
		write(line);
		// The start line just written is the last entry, and it now receives the events.
		recording = recordings.get(recordings.size() - 1);
	}

	/**
	 * Keeps the event in the current recording; outside a recording nothing is kept.
	 */
	public synchronized void record(ContextEvent event) throws IOException {
		if (recording == null) {
			return;
		}
		Line line = new Line();
		line.time = event.getTimestamp().getTime();
		line.originID = event.getOriginID();
		line.type = event.getType();
		// The cast requires serialized data. An event with other data fails here with
		// ClassCastException.
		line.data = (String[]) event.getData();
		line.contextStoreOriginID = event.getContextStoreOriginID();
		write(line);
	}

	public synchronized void stopRecording() {
		recording = null;
	}

	public synchronized void close() throws IOException {
		recording = null;
		out.close();
	}

	/**
	 * @return the recordings in the order they were made; the first is number 1
	 */
	public synchronized List<RecordingInfo> getRecordings() {
		// A copy of the list; the RecordingInfo objects themselves are shared.
		return new ArrayList<RecordingInfo>(recordings);
	}
}
