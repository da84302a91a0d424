package com.brirotra.osami.context.gen;

import com.brirotra.osami.api.context.IContextStore;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Generate context matching given parameters
 * <p>
 * Set-up timer to produce a number of context events according to given
 * parameters. Events are generated asynchronously.
 * </p>
 * 
 */
public class ContextGenerator {
	/**
	 * One Timer thread runs every scheduled event in sequence, so a slow store call delays all
	 * later events.
	 */
	private Timer timer = new Timer();
	private IContextStore ctxStore;

	public ContextGenerator(IContextStore ctxStore) {
		this.ctxStore = ctxStore;
	}

	/**
	 * Cancel all running tasks.
	 */
	public void cancel() {
		// After this the instance is unusable: a later generate call hits the nulled timer.
		timer.cancel();
		timer = null;
		ctxStore = null;
	}

	/**
	 * Generate load on the Context Store.
	 * <p>
	 * Generates a the number of required events of the required payload size.
	 * </p>
	 * 
	 * @param ctxOrigin
	 *            the String identifying the source of the generated context
	 * @param ctxType
	 *            the String identifying the context type
	 * @param payloadSize
	 *            the size of the payload in octets
	 * @param count
	 *            the number of events to generate
	 * @param interval
	 *            value, in milliseconds, that approximately indicates at which
	 *            interval the events should be delivered
	 */
	public void generate(final String ctxOrigin, final String ctxType,
			final int payloadSize, int count, final int interval) {
		// Events are spaced from time zero, e.g. count 3 and interval 100 schedule at 0, 100 and
		// 200 ms.
		long delay = 0;
		for (int i = 0; i < count; i++) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The payload and timestamp are built when the task fires, not when it is
					// scheduled.
					ctxStore.newContextEvent(ctxOrigin, ctxType,
							PayloadGenerator.generate(payloadSize), new Date());
				}
			}, delay);
			delay += interval;
		}
	}
}
