package com.brirotra.osami.contextstore.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Specifies a {@link ThreadFactory} for the ContextStore system.
 */
public class NamedThreadFactory implements ThreadFactory {

  // Name Prefix
  private final String prefix;

  // Thread Count
  private final AtomicInteger num;

  /**
   * Builds a specific and named {@link ThreadFactory} for the ContextStore
   * system.
   * 
   * @param prefix
   *          - the prefix of the name to give all threads.
   * @param doCount
   *          - flag to append a number to the prefix of each thread named or not.
   */
  public NamedThreadFactory(final String prefix, final boolean doCount) {
    this.prefix = prefix;
    // A null counter means every thread gets the bare prefix as its name.
    this.num = doCount ? new AtomicInteger(1) : null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
   */
  @Override
  public Thread newThread(final Runnable r) {
    // String.valueOf turns a null prefix into "null" instead of throwing. Numbering starts at 1,
    // and getAndIncrement keeps names unique across concurrent calls.
    final String tname = num == null ? prefix
        : new StringBuilder(String.valueOf(prefix)).append(num.getAndIncrement()).toString();
    // A stack size of 0 leaves the choice to the JVM.
    final Thread t = new Thread(Thread.currentThread().getThreadGroup(), r, tname, 0);
    // New threads inherit daemon status and priority from the calling thread, so both are reset to
    // non-daemon and NORM_PRIORITY.
    if (t.isDaemon()) {
      t.setDaemon(false);
    }
    if (t.getPriority() != Thread.NORM_PRIORITY) {
      t.setPriority(Thread.NORM_PRIORITY);
    }
    return t;
  }
}
