package org.quademex.command;

/**
 * Something pushed to a client, such as an Event of the MessageQueue.
 */
public interface Message {
}
