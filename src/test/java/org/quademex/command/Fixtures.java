package org.quademex.command;

import java.util.List;

import org.quademex.command.annotation.Command;
import org.quademex.command.annotation.Service;

/**
 * What a caller writes: a service interface, its request and response, an action, an interceptor.
 */
public class Fixtures {

	public static class EchoRequest extends Request {
		public String text;
	}

	public static class EchoResponse extends Response {
		public String sessionId;
		public String token;
	}

	@Service("shop")
	public interface ShopService {
		@Command(101)
		EchoResponse echo(EchoRequest request);

		@Command(102)
		String invalidReturn(EchoRequest request);

		@Command(103)
		EchoResponse invalidNoArgument();
	}

	public interface NotAService {
		@Command(109)
		EchoResponse echo(EchoRequest request);
	}

	public static EchoRequest request(String text) {
		EchoRequest request = new EchoRequest();
		request.text = text;
		return request;
	}

	/** Answers "echo " + text, with the session id and token it received. */
	public static class EchoAction implements Action<EchoRequest, EchoResponse> {
		public EchoResponse execute(EchoRequest request) {
			if ("fail".equals(request.text)) {
				throw new IllegalStateException("fail");
			}
			EchoResponse response = new EchoResponse();
			response.setMsg("echo " + request.text);
			response.sessionId = request.getSessionId();
			response.token = request.getToken();
			return response;
		}
	}

	/** Writes its name before and after the rest of the chain. */
	public static class RecordingInterceptor implements Interceptor {
		final String name;
		final List<String> log;

		public RecordingInterceptor(String name, List<String> log) {
			this.name = name;
			this.log = log;
		}

		public void intercept(ActionInvocation invocation) throws Throwable {
			log.add(name + ">");
			invocation.invoke();
			log.add("<" + name);
		}
	}
}
