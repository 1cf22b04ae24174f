/*
 * Stand-in for the maker's core module (org.quademex.core.tool.TryFreeTask), which can't be had.
 */
package org.quademex.core.tool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task whose run never throws: what call() throws is logged.
 */
public abstract class TryFreeTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(TryFreeTask.class);

	public final void run() {
		try {
			call();
		} catch (Throwable t) {
			logger.error("task failed: " + this, t);
		}
	}

	protected abstract void call() throws Exception;
}
