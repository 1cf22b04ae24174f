/*
 * Static helpers that stamp a numeric status code on a Response and return the same object for
 * chaining, plus a lazy creator of an invocation's response.
 */
package org.quademex.command;

import org.quademex.core.util.ClassUtils;

public abstract class MessageUtils implements CommandResponseCodes {

	/**
	 * The response is instantiated from the config's response class only when none exists, and it
	 * is stored on the invocation so repeated calls return the same object.
	 */
	public static <T extends Response> T safeGetResponse(ActionInvocation invocation) {
		Response response = invocation.getResponse();
		if (response == null) {
			Class<? extends Response> responseClass = invocation.getConfig().getResponseClass();
			response = ClassUtils.newInstance(responseClass);
			invocation.setResponse(response);
		}
		return (T) response;
	}

	public static boolean isSuccess(Response response) {
		// A null response counts as failure; only code 0 is success.
		return response != null ? response.getCode() == 0 : false;
	}
	
	public static <T extends Response> T success(T response) {
		// Each helper overwrites whatever code was set before, so the last call wins.
		response.setCode(0);
		return response;
	}

	public static <T extends Response> T systemError(T response) {
		response.setCode(1);
		return response;
	}

	public static <T extends Response> T invalidRequest(T response) {
		response.setCode(2);
		return response;
	}

	public static <T extends Response> T serviceUnaccessable(T response) {
		response.setCode(3);
		return response;
	}

	public static <T extends Response> T needLogin(T response) {
		response.setCode(5);
		return response;
	}

	public static <T extends Response> T insufficientPrivileges(T response) {
		response.setCode(6);
		return response;
	}

	public static <T extends Response> T sessionExpired(T response) {
		response.setCode(7);
		return response;
	}

	public static <T extends Response> T exclusiveLogin(T response) {
		response.setCode(8);
		return response;
	}
	
}
