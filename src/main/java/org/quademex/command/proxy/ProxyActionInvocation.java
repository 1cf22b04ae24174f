package org.quademex.command.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.quademex.command.ActionInvocation;
import org.quademex.command.Response;

/**
 * Its last step calls the proxy's handler with the interface method, in place of an action.
 */
public class ProxyActionInvocation extends ActionInvocation {

	private Method method;
	private Object proxy;
	private InvocationHandler handler;

	@Override
	protected Response executeAction() throws Throwable {
		return (Response) handler.invoke(proxy, method, new Object[] { getRequest() });
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setProxy(Object proxy) {
		this.proxy = proxy;
	}

	public void setHandler(InvocationHandler handler) {
		this.handler = handler;
	}
}
