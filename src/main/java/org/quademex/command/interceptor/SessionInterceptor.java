/*
 * Before every command, looks up the server-side session named by the request's session id and, if
 * it passes its checks, refreshes it and puts it in CommandContext under SESSION. The session must
 * exist. With checkIpAddress on, a stored RemoteAddr must match the current remote address. If the
 * session holds a SessionToken, the request token must equal it. A wrong IP or token invalidates
 * the session, while a missing session or an empty request token only leaves it unbound. The
 * command runs in every case, so commands must cope with no bound session.
 */
package org.quademex.command.interceptor;

import org.quademex.command.ActionInvocation;
import org.quademex.command.CommandContext;
import org.quademex.command.Interceptor;
import org.quademex.command.Request;
import org.quademex.command.session.Session;
import org.quademex.command.session.SessionManager;
import org.quademex.core.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionInterceptor implements Interceptor {

	// ~=====================================================================
	private static final Logger logger = LoggerFactory.getLogger(SessionInterceptor.class);
	/**
	 * Must be set before any request with a non-empty session id arrives; a null manager fails at
	 * the lookup.
	 */
	private SessionManager sessionManager;
	/**
	 * Off by default, so address changes are ignored unless configured.
	 */
	private boolean checkIpAddress = false;

	// ~=====================================================================
	public void intercept(ActionInvocation invocation) throws Throwable {

		Request request = invocation.getRequest();
		bindSession(request);
		invocation.invoke();
	}

	// ~=====================================================================
	protected void bindSession(Request request) {

		if (request == null) {
			return;
		}

		String sessionId = request.getSessionId();
		if (StringUtils.notEmpty(sessionId)) {

			Session session = sessionManager.getSession(sessionId, false);
			// An unknown id ends binding without invalidating anything.
			if (session == null) {
				if (logger.isDebugEnabled())
					logger.debug("can not find session by id, {}", sessionId);
				return;
			}

			if (checkIpAddress) {
				String loginIp = (String) session.getAttribute("RemoteAddr");
				// Sessions with no stored RemoteAddr, and requests whose remote address is empty,
				// skip the address check.
				if (StringUtils.notEmpty(loginIp)) {
					String requestIp = CommandContext.remoteAddress();
					if (StringUtils.notEmpty(requestIp) && !loginIp.equals(requestIp)) {
						if (logger.isWarnEnabled())
							logger.warn("session ip changed, invalidate the session with id {}", sessionId);
						sessionManager.invalid(session);
						return;
					}
				}
			}

			String actualToken = (String) session.getAttribute("SessionToken");
			if (StringUtils.notEmpty(actualToken)) {
				String requestToken = request.getToken();
				// An empty token leaves the session valid but unbound, unlike a wrong token, which
				// invalidates it.
				if (!StringUtils.notEmpty(requestToken)) {
					if (logger.isDebugEnabled())
						logger.debug("request token is empty, session not bound, session id {}", sessionId);
					return;
				}
				if (!actualToken.equals(requestToken)) {
					if (logger.isWarnEnabled())
						logger.warn("session token invalid, invalidate the session with id {}", sessionId);
					sessionManager.invalid(session);
					return;
				}
			}

			// Reached only after every check passes; the refreshed access time is handed back to
			// the manager before the session is bound.
			session.updateLastAccessedTime();
			sessionManager.updateSession(session);
			CommandContext.safeSet(CommandContext.SESSION, session);

			if (logger.isTraceEnabled())
				logger.trace("bind session by session id, {}", sessionId);

		} else {

			if (logger.isTraceEnabled())
				logger.trace("request sessionId is empty!");
		}

	}

	// ~=====================================================================
	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setCheckIpAddress(boolean checkIpAddress) {
		this.checkIpAddress = checkIpAddress;
	}

}
