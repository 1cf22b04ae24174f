package org.quademex.command.hessian;

import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;

import com.caucho.hessian.client.HessianProxyFactory;

/**
 * A HessianProxyFactory whose proxies are handled by ForwardHessianProxy, so each call carries
 * the caller's session id, token and address.
 */
public class ForwardHessianProxyFactory extends HessianProxyFactory {

	@Override
	public Object create(Class api, String urlName, ClassLoader loader) throws MalformedURLException {
		ForwardHessianProxy handler = new ForwardHessianProxy(this, new URL(urlName));
		return Proxy.newProxyInstance(loader, new Class[] { api }, handler);
	}
}
