/*
 * Wires the command framework into a Spring GenericApplicationContext and runs one command two
 * ways. main registers a bean locator, a cache-backed session manager, a JSON executor for the
 * "hello" namespace with session and logging interceptors, the greet action, the dispatcher and a
 * scanner for HelloService, and refresh() builds them. It then sets a CommandContext, makes a
 * session with a "user" attribute and calls greet twice: through the dispatcher by namespace and
 * command name, and through the JSON executor with a JSON body. A cut-off JSON body follows, and
 * closing the context ends the run.
 */
import java.util.Arrays;
import java.util.HashMap;

import org.quademex.cache.CacheManager;
import org.quademex.command.Action;
import org.quademex.command.CommandContext;
import org.quademex.command.MessageDispatcher;
import org.quademex.command.Request;
import org.quademex.command.Response;
import org.quademex.command.annotation.Command;
import org.quademex.command.annotation.CommandScanner;
import org.quademex.command.annotation.Service;
import org.quademex.command.interceptor.LoggerInterceptor;
import org.quademex.command.interceptor.SessionInterceptor;
import org.quademex.command.json.JSONCommandExecutor;
import org.quademex.command.session.CacheSessionManager;
import org.quademex.command.session.Session;
import org.quademex.command.spring.SpringConventionBeanLocator;
import org.quademex.json.JsonEngine;
import org.springframework.context.support.GenericApplicationContext;

/**
 * One namespace, "hello", with one command, "greet", declared as a Spring application would.
 */
public class Example {

	public static class GreetRequest extends Request {
		public String name;
	}

	public static class GreetResponse extends Response {
	}

	@Service("hello")
	public interface HelloService {
		@Command(1)
		GreetResponse greet(GreetRequest request);
	}

	public static class GreetAction implements Action<GreetRequest, GreetResponse> {
		public GreetResponse execute(GreetRequest request) {
			Session session = CommandContext.session();
			GreetResponse response = new GreetResponse();
			// The session part is added only when CommandContext.session() returns one: name "Ada"
			// with a session whose "user" is "ada" gives "hello Ada (ada's session)"; with no
			// session it gives just "hello Ada".
			response.setMsg("hello " + request.name + (session != null ? " (" + session.getAttribute("user") + "'s session)" : ""));
			return response;
		}
	}

	public static void main(String[] args) {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(SpringConventionBeanLocator.class);
		// Registered with "destroy" as its destroy method, so closing the context at the end of
		// main calls it.
		context.registerBean("sessionManager", CacheSessionManager.class, () -> {
			CacheSessionManager manager = new CacheSessionManager();
			manager.setCacheManager(new CacheManager());
			return manager;
		}, definition -> definition.setDestroyMethodName("destroy"));
		context.registerBean("hello", JSONCommandExecutor.class, () -> {
			SessionInterceptor sessions = new SessionInterceptor();
			// Fetched from the context inside the supplier, so the interceptor shares the one
			// manager bean that main later uses to create the session.
			sessions.setSessionManager(context.getBean(CacheSessionManager.class));
			JSONCommandExecutor executor = new JSONCommandExecutor();
			executor.setNamespace("hello");
			executor.setJsonEngine(new JsonEngine());
			executor.setInterceptors(Arrays.asList(sessions, new LoggerInterceptor()));
			return executor;
		});
		// The bean name joins the namespace, the command name and "Action", the same pattern the
		// tests use for their actions.
		context.registerBean("hello.greetAction", GreetAction.class);
		context.registerBean(MessageDispatcher.class, () -> {
			MessageDispatcher dispatcher = MessageDispatcher.getInstance();
			// main reaches this dispatcher later through getInstance() rather than the context, so
			// the locator must be set on that same instance.
			dispatcher.setConventionBeanLocator(context.getBean(SpringConventionBeanLocator.class));
			return dispatcher;
		});
		// "initialize" is its init method, so Spring calls it during refresh(), after the locator
		// and service list are set.
		context.registerBean(CommandScanner.class, () -> {
			CommandScanner scanner = new CommandScanner();
			scanner.setConventionBeanLocator(context.getBean(SpringConventionBeanLocator.class));
			scanner.setServices(Arrays.<Class>asList(HelloService.class));
			return scanner;
		}, definition -> definition.setInitMethodName("initialize"));
		// Spring hands the context to SpringConventionBeanLocator here; until then its getBean
		// returns null for every name.
		context.refresh();

		// per request: the caller sets the context, here with the client's address
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(CommandContext.REMOTE_ADDRESS, "127.0.0.1");
		CommandContext.setContext(new CommandContext(values));
		Session session = context.getBean(CacheSessionManager.class).createSession();
		session.setAttribute("user", "ada");

		GreetRequest request = new GreetRequest();
		request.name = "Ada";
		// The new session's id on the request is what ties this call to the session made above.
		request.setSessionId(session.getId());
		Response response = MessageDispatcher.getInstance().service("hello", "greet", request);
		System.out.println("dispatcher: code " + response.getCode() + ", msg " + response.getMsg());

		JSONCommandExecutor json = context.getBean("hello", JSONCommandExecutor.class);
		System.out.println("json: " + json.process("greet", "{\"name\": \"Grace\", \"sessionId\": \"" + session.getId() + "\"}"));
		// The body stops after "name":, so this prints an error body rather than a greeting; the
		// tests expect {"code": 1, "msg": "system error!"} for such input.
		System.out.println("broken json: " + json.process("greet", "{\"name\": "));
		context.close();
	}
}
