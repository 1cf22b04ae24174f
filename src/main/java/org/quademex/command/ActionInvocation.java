/*
 * Carries one command run through its interceptor chain. invoke() takes the next interceptor from
 * a shared iterator and passes itself along, so each interceptor runs once and continues the chain
 * by calling invoke() again. Once the iterator is empty or null, executeAction() runs the action
 * and stores its response. An interceptor that does not call invoke() stops the chain and must set
 * the response itself.
 */
package org.quademex.command;

import java.util.Iterator;

/**
 * One run of a command: each invoke() hands it to the next interceptor, and when none is left
 * runs the action and keeps its response.
 */
public class ActionInvocation {

	protected CommandConfig config;
	protected Action action;
	protected Iterator<Interceptor> interceptors;
	protected String command;
	protected Request request;
	protected Response response;

	public void invoke() throws Throwable {
		if (interceptors != null && interceptors.hasNext()) {
			interceptors.next().intercept(this);
		} else {
			response = executeAction();
		}
	}

	/**
	 * ProxyActionInvocation overrides this to call a proxy's handler instead of an action.
	 */
	protected Response executeAction() throws Throwable {
		return action.execute(request);
	}

	public CommandConfig getConfig() {
		return config;
	}

	public void setConfig(CommandConfig config) {
		this.config = config;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public void setInterceptors(Iterator<Interceptor> interceptors) {
		this.interceptors = interceptors;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}
}
