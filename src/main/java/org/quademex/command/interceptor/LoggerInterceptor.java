/*
 * Writes one info-level log line before a command runs and another after it returns. Each line
 * shows the command, the request's session id, the remote address with the city looked up for it,
 * and the request or the response. When info logging is off, the command simply runs and the city
 * lookup is skipped. The log category is the runtime class unless setLoggerCatalog names another.
 */
package org.quademex.command.interceptor;

import org.quademex.command.ActionInvocation;
import org.quademex.command.CommandContext;
import org.quademex.command.CommandFilterInterceptor;
import org.quademex.command.Request;
import org.quademex.core.tool.GeoService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerInterceptor extends CommandFilterInterceptor {

	// ~=====================================================================
	private Logger logger;

	private GeoService geoService = GeoService.getInstance();

	private static final String beforeLogTemplate = "command executing...\n\t\tcommand = {}, \thttp session id = {},\tremote ip = {} ({})\n\t\trequest = {}";
	private static final String afterLogTemplate = "command executed\n\t\tcommand = {}, \thttp session id = {},\tremote ip = {} ({})\n\t\tresponse = {}";

	// ~=====================================================================
	@Override
	public void intercept(ActionInvocation invocation) throws Throwable {

		if (getLogger().isInfoEnabled()) {
			Request request = invocation.getRequest();
			String sessionId = (request != null ? request.getSessionId() : null);
			String remoteAddr = CommandContext.remoteAddress();
			// The city is looked up once per call and used in both log lines.
			String geoIp = geoService.getCity(remoteAddr);
			getLogger().info(beforeLogTemplate, invocation.getCommand(), sessionId, remoteAddr, geoIp, String.valueOf(request));
			// If the command throws, the exception propagates and the second line is not written.
			invocation.invoke();
			getLogger().info(afterLogTemplate, invocation.getCommand(), sessionId, remoteAddr, geoIp, String.valueOf(invocation.getResponse()));
		} else {
			invocation.invoke();
		}
	}

	private Logger getLogger() {

		// A logger set earlier by setLoggerCatalog is kept; otherwise one named after the runtime
		// class is created on first use.
		if (logger != null) {
			return logger;
		} else {
			synchronized (this) {
				logger = LoggerFactory.getLogger(this.getClass());
			}
			return logger;
		}
	}

	public void setLoggerCatalog(String loggerCatalog) {
		// Calling this after logging has started switches the category for later calls.
		logger = LoggerFactory.getLogger(loggerCatalog);
	}

}
