/*
 * Runs a real Hessian round trip in one JVM. A JDK HttpServer on a free local port passes each
 * request to a HessianSkeleton over ShopService, backed by a CommandExecutor whose echo command
 * runs EchoAction. The client is a ProxyCommandExecutor over a ForwardHessianProxyFactory proxy,
 * with a recording interceptor. A mock servlet request bound to RequestContextHolder supplies the
 * address, session id and token. The echoed response and the x-forwarded-for header show these
 * arriving at the server.
 */
package org.quademex.command.hessian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.quademex.command.Fixtures.request;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.quademex.command.Action;
import org.quademex.command.CommandExecutor;
import org.quademex.command.Fixtures.EchoAction;
import org.quademex.command.Fixtures.EchoRequest;
import org.quademex.command.Fixtures.EchoResponse;
import org.quademex.command.Fixtures.RecordingInterceptor;
import org.quademex.command.Fixtures.ShopService;
import org.quademex.command.proxy.CommandServiceImplFactoryBean;
import org.quademex.command.proxy.ProxyCommandExecutor;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpServer;

/**
 * A Hessian server exports a command-backed service; a proxy executor forwards to it.
 */
public class ForwardingTest {

	HttpServer server;

	@After
	public void stop() {
		server.stop(0);
		// Clears the mock request the test bound, so it cannot carry over to other tests on this
		// thread.
		RequestContextHolder.resetRequestAttributes();
	}

	@Test
	public void commandsAreForwardedWithSessionAndAddress() throws Exception {
		// the server: ShopService backed by its commands, behind Hessian
		CommandExecutor serverExecutor = new CommandExecutor();
		serverExecutor.setActions(Collections.<String, Action>singletonMap("echo", new EchoAction()));
		CommandServiceImplFactoryBean factoryBean = new CommandServiceImplFactoryBean();
		factoryBean.setServiceInterface(ShopService.class);
		factoryBean.setExecutor(serverExecutor);
		// Called by hand, as Spring would, before getObject() asks for the service object.
		factoryBean.afterPropertiesSet();
		HessianSkeleton skeleton = new HessianSkeleton(factoryBean.getObject(), ShopService.class);
		List<String> forwardedFor = new ArrayList<String>();
		// Port 0 lets the system pick a free port; the actual port is read back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/shop", exchange -> {
			forwardedFor.add(exchange.getRequestHeaders().getFirst("x-forwarded-for"));
			// A length of 0 makes the JDK server send the body chunked, since its size is not
			// known before Hessian writes it.
			exchange.sendResponseHeaders(200, 0);
			try {
				skeleton.invoke(new HessianInput(exchange.getRequestBody()), new HessianOutput(exchange.getResponseBody()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/shop";

		// the client: commands run on a forwarding proxy
		List<String> log = new ArrayList<String>();
		ProxyCommandExecutor client = new ProxyCommandExecutor();
		client.setServiceInterface(ShopService.class);
		client.setProxy(new ForwardHessianProxyFactory().create(ShopService.class, url));
		// This interceptor runs only on the client; the log shows one pass around the forwarded
		// call.
		client.addInterceptors(new RecordingInterceptor("client", log));

		MockHttpServletRequest httpRequest = new MockHttpServletRequest();
		httpRequest.setRemoteAddr("127.0.0.9");
		// The forwarding proxy reads these session attributes and sends them on, so EchoAction
		// echoes them back as s-1 and t-1.
		httpRequest.getSession().setAttribute(ForwardHessianProxy.KEY_FORWARD_SID, "s-1");
		httpRequest.getSession().setAttribute(ForwardHessianProxy.KEY_FORWARD_TOKEN, "t-1");
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(httpRequest));

		EchoResponse one = client.process("echo", request("one"));
		assertEquals("echo one", one.getMsg());
		assertEquals("s-1", one.sessionId);
		assertEquals("t-1", one.token);
		assertEquals(Arrays.asList("client>", "<client"), log);
		assertEquals("127.0.0.9", forwardedFor.get(0));

		// A fresh request without these attributes, so the echoed session id comes back null.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		EchoResponse two = client.process("echo", request("two"));
		assertEquals("echo two", two.getMsg());
		assertNull(two.sessionId);

		try {
			// invalidNoArgument takes no request, and the client reports it as not found on the
			// service.
			client.process("invalidNoArgument", request("x"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("command [invalidNoArgument] is not found on service " + ShopService.class, e.getMessage());
		}
	}
}
