package org.quademex.command;

import java.io.Serializable;

/**
 * Base of every command response: a code (see MessageUtils) and its message.
 */
public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String msg;

	public Response() {
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
