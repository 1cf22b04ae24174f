package org.quademex.command;

/**
 * The response codes; MessageUtils sets them.
 */
public interface CommandResponseCodes {
}
