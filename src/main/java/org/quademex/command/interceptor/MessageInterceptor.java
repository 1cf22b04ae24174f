/*
 * After the command runs, fills in a missing response message from its code through the subclass's
 * internationalizeMessage. If that lookup throws, the code itself becomes the text; any other
 * failure leaves the response as it was.
 */
package org.quademex.command.interceptor;

import org.quademex.command.ActionInvocation;
import org.quademex.command.Interceptor;
import org.quademex.command.Response;

public abstract class MessageInterceptor implements Interceptor {

	// ~=====================================================================
	public void intercept(ActionInvocation invocation) throws Throwable {

		invocation.invoke();
		Response r = invocation.getResponse();
		if (r != null && r.getMsg() == null) {
			try {
				int messageType = r.getCode();
				String message = null;
				try {
					message = internationalizeMessage(messageType);
				} catch (Exception e) {
					// For example, code 1 with a failing lookup gives the message "1".
					message = String.valueOf(messageType);
				}
				r.setMsg(message);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Whatever is returned is set as the message, null included.
	 */
	protected abstract String internationalizeMessage(int messageCode);

}
