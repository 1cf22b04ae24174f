/*
 * Invocation handler that forwards every call on a proxied interface to a CommandExecutor, with
 * the method's name as the command.
 */
package org.quademex.command.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.quademex.command.CommandExecutor;
import org.quademex.command.Request;

/**
 * Turns each call on a service interface into executor.process(method name, request).
 */
public class InvocationProxy implements InvocationHandler {

	private CommandExecutor commandExecutor;

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// A call with no arguments passes a null request; a first argument that is not a Request
		// fails the cast.
		Request request = args != null && args.length > 0 ? (Request) args[0] : null;
		return commandExecutor.process(method.getName(), request);
	}

	public void setCommandExecutor(CommandExecutor commandExecutor) {
		this.commandExecutor = commandExecutor;
	}
}
