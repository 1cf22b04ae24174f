package org.quademex.command;

/**
 * Runs around an action; calls invocation.invoke() to go on down the chain.
 */
public interface Interceptor {

	void intercept(ActionInvocation invocation) throws Throwable;
}
