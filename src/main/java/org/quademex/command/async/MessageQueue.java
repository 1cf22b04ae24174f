/*
 * A single shared priority queue of events: producers hand events to addMessage and consumers
 * block in pollMessage until one is available. Events leave the queue in the order set by Event's
 * own compareTo, not in the order they were added. The one instance is created when the class
 * loads and is reached only through getInstance.
 */
package org.quademex.command.async;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quademex.command.Message;

public class MessageQueue {

	// ~=====================================================================
	private final static Log logger = LogFactory.getLog(MessageQueue.class);

	/**
	 * Delegates to Event.compareTo, so the event that sorts lowest is taken first; events that
	 * compare equal have no fixed order between them.
	 */
	private Comparator<Event> comparator = new Comparator<Event>() {
		@Override
		public int compare(Event o1, Event o2) {
			return o1.compareTo(o2);
		}
	};

	private BlockingQueue<Event> queue;

	// ~=====================================================================
	private static final MessageQueue instance = new MessageQueue();

	private MessageQueue() {

		// 512 is only the initial capacity; PriorityBlockingQueue grows as needed, so add never
		// blocks or rejects an event because the queue is full.
		queue = new PriorityBlockingQueue<Event>(512, comparator);
	}
	
	// ~=====================================================================
	public static MessageQueue getInstance() {

		return instance;
	}

	// ~=====================================================================
	public void addMessage(Event event) {
		
		queue.add(event);
	}

	// ~=====================================================================
	public Message pollMessage(){
		
		Event event = null;
		// Blocks the caller until an event arrives. A 60-second timeout just polls again; an
		// interrupt returns null and keeps the thread's interrupt flag set.
		do {
			try {
				event = queue.poll(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("poll message error!", e);
				}
			}
		} while (event == null);

		return event;
	}

}
