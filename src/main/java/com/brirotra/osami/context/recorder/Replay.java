package com.brirotra.osami.context.recorder;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.contextstore.serialization.ISerializedContextReceiver;

import java.util.Date;
import java.util.List;

/**
 * Sends recorded events into a store again, on a thread of its own, spaced in time as they
 * were recorded.
 */
public class Replay extends Thread {

	private final ISerializedContextReceiver store;
	private final List<ContextEvent> events;
	private Runnable onFinish;
	private boolean finished;

	public Replay(ISerializedContextReceiver store, List<ContextEvent> events) {
		super("ContextStore-Replay");
		// Daemon, so an unfinished replay does not keep the JVM alive.
		setDaemon(true);
		this.store = store;
		this.events = events;
	}

	@Override
	public void run() {
		try {
			// The first event goes out at once, and each later one waits for its recorded gap.
			// Timestamps 1000, 1500, 1400 give sleeps of 0, 500, 0. max keeps an out-of-order step
			// from a negative sleep, which Thread.sleep rejects.
			long previous = events.isEmpty() ? 0 : events.get(0).getTimestamp().getTime();
			for (ContextEvent event : events) {
				Thread.sleep(Math.max(0, event.getTimestamp().getTime() - previous));
				previous = event.getTimestamp().getTime();
				// Resent with the current time and the recorded origin store. The cast needs the
				// data as the [class, json] strings that were recorded.
				store.newContextEvent(event.getOriginID(), event.getType(), (String[]) event.getData(), new Date(),
						event.getContextStoreOriginID());
			}
		} catch (InterruptedException stopped) {
		} finally {
			Runnable finish;
			// The flag and callback are read under the same lock runOnFinish uses, so a task set
			// before or after the end is run. The task itself runs outside the lock.
			synchronized (this) {
				finished = true;
				finish = onFinish;
			}
			if (finish != null) {
				finish.run();
			}
		}
	}

	/**
	 * Runs the given task when the replay ends or is stopped, at once if it already has.
	 */
	public void runOnFinish(Runnable task) {
		synchronized (this) {
			if (!finished) {
				onFinish = task;
				return;
			}
		}
		task.run();
	}
}
