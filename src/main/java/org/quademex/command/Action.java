package org.quademex.command;

/**
 * One command's work. CommandConfig reads Q and R to know the request and response classes.
 */
public interface Action<Q extends Request, R extends Response> {

	R execute(Q request);
}
