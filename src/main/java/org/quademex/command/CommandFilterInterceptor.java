package org.quademex.command;

/**
 * Base of the interceptors that wrap the rest of the chain.
 */
public abstract class CommandFilterInterceptor implements Interceptor {
}
