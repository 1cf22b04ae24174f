package org.quademex.command.proxy;

import java.lang.reflect.Method;

import org.quademex.command.CommandConfig;

/**
 * A command carried by a method of a service interface instead of an action.
 */
public class ProxyCommandConfig extends CommandConfig {

	private final Method method;

	public ProxyCommandConfig(String command, Method method, Class requestClass, Class responseClass) {
		super(null, command, 0, requestClass, responseClass);
		this.method = method;
	}

	public Method getMethod() {
		return method;
	}
}
