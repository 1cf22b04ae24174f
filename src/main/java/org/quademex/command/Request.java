package org.quademex.command;

import java.io.Serializable;

/**
 * Base of every command request; Hessian sends it, so it is Serializable.
 */
public class Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sessionId;
	private String token;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
