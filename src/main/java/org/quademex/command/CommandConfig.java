package org.quademex.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.core.GenericTypeResolver;

/**
 * One command: its action, or its code, with its request and response classes and its own list
 * of interceptors.
 */
public class CommandConfig {

	protected String namespace;
	protected String command;
	protected Action action;
	protected int commandCode;
	protected Class<? extends Request> requestClass;
	protected Class<? extends Response> responseClass;
	protected final List<Interceptor> interceptors = new ArrayList<Interceptor>();

	public CommandConfig(String namespace, String command, Action action, Collection<Interceptor> interceptors) {
		this(command, action);
		this.namespace = namespace;
		setInterceptors(interceptors);
	}

	public CommandConfig(String command, Action action) {
		this.command = command;
		this.action = action;
	}

	public CommandConfig(String namespace, String method, int commandCode, Class requestClass, Class responseClass) {
		this.namespace = namespace;
		this.command = method;
		this.commandCode = commandCode;
		this.requestClass = requestClass;
		this.responseClass = responseClass;
	}

	/**
	 * Reads the request and response classes from the action's Action&lt;Q, R&gt; type arguments.
	 * A config without an action keeps the classes it was given.
	 */
	public void initialize() {
		if (action == null) {
			return;
		}
		Class[] types = GenericTypeResolver.resolveTypeArguments(action.getClass(), Action.class);
		if (types != null) {
			requestClass = types[0];
			responseClass = types[1];
		}
	}

	public List<Interceptor> getInterceptors() {
		return interceptors;
	}

	public void addInterceptor(Interceptor interceptor) {
		interceptors.add(interceptor);
	}

	public void setInterceptors(Collection<Interceptor> interceptors) {
		this.interceptors.addAll(interceptors);
	}

	public Action getAction() {
		return action;
	}

	public int getCommandCode() {
		return commandCode;
	}

	public Class<? extends Request> getRequestClass() {
		return requestClass;
	}

	public Class<? extends Response> getResponseClass() {
		return responseClass;
	}

	@Override
	public String toString() {
		return namespace + "." + command + " (" + commandCode + ")";
	}
}
