/*
 * A CommandExecutor that maps each command name to a method of serviceInterface with the same name
 * whose parameter is the request's class, and runs it through the handler of an existing JDK
 * proxy. createCommandConfig resolves that method and builds a ProxyCommandConfig with the
 * executor's interceptors. createActionInvocation then packs the config, an interceptor iterator,
 * the method, the proxy and its handler into a ProxyActionInvocation. setServiceInterface and
 * setProxy must both be called before any command runs.
 */
package org.quademex.command.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.quademex.command.ActionInvocation;
import org.quademex.command.CommandConfig;
import org.quademex.command.CommandExecutor;
import org.quademex.command.Request;

public class ProxyCommandExecutor extends CommandExecutor {

	// ~=====================================================================
	private Class serviceInterface;
	private Object proxy;
	private InvocationHandler proxyHandler;

	// ~=====================================================================
	protected CommandConfig createCommandConfig(String command, Request request) {

		try {
			//@formatter:off
			Method method = serviceInterface.getMethod(command, request.getClass());
			Class requestClass = method.getParameterTypes()[0];
			Class responseClass = method.getReturnType();
			ProxyCommandConfig config = new ProxyCommandConfig(command, method, requestClass, responseClass);
			config.setInterceptors(interceptors);
			config.initialize();
			//@formatter:on
			return config;
		} catch (Exception e) {
			// Any failure here, including a null request or an unset interface, is logged and
			// rethrown as a RuntimeException naming the command and the service.
			logger.warn("find command config failed", e);
			throw new RuntimeException(new StringBuilder("command [").append(command).append("] is not found on service ").append(serviceInterface).toString());
		}
	}

	// ~=====================================================================
	protected ActionInvocation createActionInvocation(CommandConfig config) {

		ProxyCommandConfig proxyConfig = (ProxyCommandConfig)config;
		ProxyActionInvocation invocation = new ProxyActionInvocation();
		invocation.setConfig(config);
		// Each invocation gets a fresh iterator over the config's interceptors, so every call runs
		// the full chain.
		invocation.setInterceptors(config.getInterceptors().iterator());
		invocation.setMethod(proxyConfig.getMethod());
		invocation.setProxy(proxy);
		invocation.setHandler(proxyHandler);
		return invocation;
	}

	public void setServiceInterface(Class serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public void setProxy(Object proxy) {
		// Only objects made by java.lang.reflect.Proxy are accepted; their handler is kept so
		// invocations can call it directly, and null or anything else is rejected.
		if (proxy != null && Proxy.isProxyClass(proxy.getClass())) {
			proxyHandler = Proxy.getInvocationHandler(proxy);
			this.proxy = proxy;
		} else {
			throw new RuntimeException(new StringBuilder("[").append(proxy).append("] is not proxy ").toString());
		}
	}

}
