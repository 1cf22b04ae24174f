/*
 * A Spring FactoryBean that exposes a JDK dynamic proxy for serviceInterface, whose calls go to an
 * InvocationProxy handler holding the configured CommandExecutor. Spring sets the properties and
 * then calls afterPropertiesSet, which builds the proxy unless one was already given through
 * setProxy. getObject returns that single instance, and returns null if called before
 * afterPropertiesSet.
 */
package org.quademex.command.proxy;

import java.lang.reflect.Proxy;

import org.quademex.command.CommandExecutor;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class CommandServiceImplFactoryBean implements FactoryBean, InitializingBean {

	// ~=====================================================================
	private Class serviceInterface;
	private Object proxy;
	private CommandExecutor executor;

	// ~=====================================================================
	public Object getObject() throws Exception {

		return proxy;
	}

	// ~=====================================================================
	public Class getObjectType() {

		return this.serviceInterface;
	}

	// ~=====================================================================
	public boolean isSingleton() {

		return true;
	}

	// ~=====================================================================
	public void afterPropertiesSet() throws Exception {

		// A missing interface fails at startup rather than when the proxy is first used.
		if (this.serviceInterface == null) {
			throw new IllegalArgumentException("'serviceInterface' is required");
		}
		// A proxy supplied through setProxy is kept as it is, and the executor is then not used.
		if (this.proxy == null) {
			proxy = createProxy();
		}
	}

	// ~=====================================================================
	protected Object createProxy() {
		// Uses the class loader of the thread running afterPropertiesSet, which must be able to
		// see serviceInterface.
		return createProxy(Thread.currentThread().getContextClassLoader());
	}

	// ~=====================================================================
	protected Object createProxy(ClassLoader loader) {
		InvocationProxy handler = new InvocationProxy();
		// The executor is passed as it is, even if it was never set.
		handler.setCommandExecutor(executor);
		Class[] interfaces = new Class[] { serviceInterface };
		// Proxy.newProxyInstance accepts only interfaces; a plain class here throws
		// IllegalArgumentException.
		return Proxy.newProxyInstance(loader, interfaces, handler);
	}

	// ~=====================================================================
	public void setServiceInterface(Class serviceInterface) {
		this.serviceInterface = serviceInterface;
	}
	
	public void setProxy(Object proxy) {
		this.proxy = proxy;
	}
	
	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

}
