/*
 * Collects context events from iterators into lists or arrays, and supplies two iterator helpers.
 * RowIterator is a base for cursor-style sources: subclasses supply initialize, moveNext,
 * loadContextEvent and close, and the base class drives them. It opens lazily on the first
 * hasNext, reads one event ahead, and closes as soon as rows run out or a step fails. Failures are
 * logged and end the iteration instead of being thrown. ChainedIterator runs several iterators one
 * after another as a single sequence.
 */
package com.brirotra.osami.contextstore.storage.impl;

import com.brirotra.osami.api.context.ContextEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import org.slf4j.Logger;

final class IteratorUtil {

	private IteratorUtil() {}

	/* Utility methods */

	static List<ContextEvent> toList(final Iterator<ContextEvent> iter) {
		final List<ContextEvent> list = new ArrayList<ContextEvent>();
		while (iter.hasNext()) {
			list.add(iter.next());
		}
		return list;
	}

	static ContextEvent[] toArray(final Iterator<ContextEvent> iter) {
		final List<ContextEvent> list = toList(iter);
		return list.toArray(new ContextEvent[list.size()]);
	}

	/* Helper implementations for Iterator<T> */

	static abstract class RowIterator implements Iterator<ContextEvent> {
		/**
		 * Wraps the checked exceptions of subclass steps so that every failure takes the same
		 * log-and-close path.
		 */
		protected static class IteratorException extends Exception {
			private static final long serialVersionUID = 1L;

			public IteratorException(Exception cause) {
				super(cause);
			}
		}

		protected abstract void initialize() throws IteratorException;

		protected abstract boolean moveNext() throws IteratorException;

		protected abstract ContextEvent loadContextEvent() throws IteratorException;

		protected abstract void close();

		protected final boolean deserialize;

		protected final String query;
		protected final Object[] params;
		protected final Logger log;

		/**
		 * Set only after initialize succeeds, so a failed start is not marked initialized; the
		 * closed flag still stops any retry.
		 */
		private boolean initialized;
		/**
		 * Guards close() so the subclass resource is released at most once, whichever path ends
		 * the iteration.
		 */
		private boolean closed;

		/**
		 * curEvent is the event the next call to next() hands out; nextEvent is the one read
		 * ahead.
		 */
		private ContextEvent curEvent;
		private ContextEvent nextEvent;

		protected RowIterator(final Logger log, final boolean deserialize, final String query,
				final Object... params) {
			this.log = log;
			this.deserialize = deserialize;
			this.query = query;
			this.params = params;
		}

		protected final void logErrorAndClose(final IteratorException e) {
			log.error("ContextStore query failed", e);
			wrappedClose();
		}

		protected final boolean isClosed() {
			return closed;
		}

		private void wrappedClose() {
			if (!closed) {
				closed = true;
				close();
			}
		}

		private void wrappedInitialize() {
			if (!initialized) {
				try {
					initialize();
					initialized = true;
				} catch (final IteratorException e) {
					logErrorAndClose(e);
				}
			}
		}

		@Override
		public final boolean hasNext() {
			if (curEvent != null) {
				return true;
			}

			if (curEvent == null && nextEvent != null) {
				curEvent = nextEvent;
				nextEvent = null;
				return true;
			}

			// Both slots are null by this point, so only closed decides whether the source is
			// finished.
			if (closed || curEvent != null || nextEvent != null) {
				return false;
			}

			wrappedInitialize();
			// a failed initialization has already been logged and closed the iterator
			if (closed) {
				return false;
			}
			try {
				if (!moveNext()) {
					wrappedClose();
					return false;
				}

				curEvent = loadContextEvent();
			} catch (final IteratorException e) {
				logErrorAndClose(e);
				return false;
			}

			// Reading ahead lets the cursor close right after its last row, before the caller
			// takes that event. A failure here is logged and closes the iterator, yet the
			// already-loaded current event is still returned.
			try {
				if (moveNext()) {
					nextEvent = loadContextEvent();
				} else {
					wrappedClose();
				}
			} catch (final IteratorException e) {
				logErrorAndClose(e);
			}

			return true;
		}

		@Override
		public final ContextEvent next() {
			// Fills curEvent if needed; clearing it after handing it out makes the following call
			// advance.
			hasNext();
			if (curEvent != null) {
				final ContextEvent cur = curEvent;
				curEvent = null;
				return cur;
			} else {
				throw new NoSuchElementException();
			}
		}

		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/* Helper implementation for ChainedIterators */

	static class ChainedIterator<T> implements Iterator<T> {

		private final List<Iterator<T>> chain;
		private int cur = 0;

		public ChainedIterator(final List<Iterator<T>> chain) {
			// get(cur) is called repeatedly, so a list without fast index access is copied into an
			// ArrayList.
			if (chain instanceof RandomAccess) {
				this.chain = chain;
			} else {
				this.chain = new ArrayList<Iterator<T>>(chain);
			}
		}

		@Override
		public boolean hasNext() {
			// Skips exhausted iterators for good by advancing cur, so later calls do not recheck
			// them.
			while (cur < chain.size()) {
				final Iterator<T> curIter = chain.get(cur);
				if (curIter.hasNext()) {
					return true;
				} else {
					cur++;
				}
			}
			return false;
		}

		@Override
		public T next() {
			// An exhausted member signals this by throwing; the loop then tries the next member,
			// and throws only when none are left.
			while (cur < chain.size()) {
				try {
					return chain.get(cur).next();
				} catch (final NoSuchElementException e) {
					// ignore and move to next one (might actually raise the exception)
					cur++;
				}
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			chain.get(cur).remove();
		}
	}

}
