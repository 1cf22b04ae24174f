/*
 * A Hessian client proxy that attaches caller details to outgoing remote calls. On each call,
 * invoke looks for a Request argument and has before copy the session id and token from the
 * current HTTP session onto it, then lets HessianProxy perform the call. addRequestHeaders puts
 * the caller's remote address on a connection as an x-forwarded-for header, along with an empty
 * Cookie header.
 */
package org.quademex.command.hessian;

import com.caucho.hessian.client.HessianProxy;
import com.caucho.hessian.client.HessianProxyFactory;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quademex.command.Request;
import org.quademex.core.util.StringUtils;
import org.quademex.web.ServletUtils;

/**
 *
 * 消息转发基类
 *
 * <pre>
 * 传递客户端ip地址供日志记录
 * </pre>
 *
 */
public class ForwardHessianProxy extends HessianProxy {

	private static final Log logger = LogFactory.getLog(ForwardHessianProxy.class);

	private static final String HTTP_HEADER_FORWARDED = "x-forwarded-for";
	private static final String HTTP_HEADER_COOKIE = "Cookie";
	public static final String KEY_FORWARD_SID = "Sid";
	public static final String KEY_FORWARD_TOKEN = "Token";

	/**
	 * HessianProxy takes its arguments in the reverse order, url first.
	 */
	ForwardHessianProxy(HessianProxyFactory factory, URL url) {
		
		super(url, factory);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		// Only the first Request argument is filled in; a method with no arguments goes straight
		// to the remote call.
		if (args != null) {
			for (Object arg : args) {
				if (arg instanceof Request) {
					before((Request) arg);
					break;
				}
			}
		}
		return super.invoke(proxy, method, args);
	}

	protected void before(Request request) {

		HttpSession session = ServletUtils.getSession(false);
		// With no session, the request is sent with whatever session id and token it already
		// carries.
		if (session != null) {
			String sessionId = (String) session.getAttribute(KEY_FORWARD_SID);
			// The token is copied only when the session id has text; the token itself may be null
			// and is set as it is.
			if (StringUtils.hasText(sessionId)) {
				String token = (String) session.getAttribute(KEY_FORWARD_TOKEN);
				request.setSessionId(sessionId);
				request.setToken(token);
				if (logger.isTraceEnabled()) {
					logger.trace(String.format("set session id to request, session id = %s, session = %s", sessionId, session));
				}
			}
		}
	}

	protected void addRequestHeaders(URLConnection conn) {

		conn.addRequestProperty(HTTP_HEADER_FORWARDED, ServletUtils.getRemoteAddr());
		conn.addRequestProperty(HTTP_HEADER_COOKIE, "");
	}

}
