package org.quademex.command.async;

import org.quademex.command.Message;

/**
 * A message for the MessageQueue; a smaller priority comes out first.
 */
public class Event implements Message, Comparable<Event> {

	private final int priority;

	public Event(int priority) {
		this.priority = priority;
	}

	@Override
	public int compareTo(Event other) {
		return Integer.compare(priority, other.priority);
	}
}
