/*
 * Integration tests that start one Spring context for the whole class and check each part of the
 * framework. The context holds a JSON executor named "shop" with three interceptors, two actions,
 * the dispatcher and a scanner over the Fixtures interfaces. Two of the interceptors record their
 * order in the shared log, and the third refuses requests without text. The dispatcher and scanner
 * are checked through the MessageDispatcher singleton, while MessageUtils and PushCodeFinder are
 * checked on plain objects. The context is closed once, after all tests.
 */
package org.quademex.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.quademex.command.Fixtures.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quademex.command.Fixtures.EchoAction;
import org.quademex.command.Fixtures.EchoRequest;
import org.quademex.command.Fixtures.EchoResponse;
import org.quademex.command.Fixtures.RecordingInterceptor;
import org.quademex.command.annotation.CommandScanner;
import org.quademex.command.annotation.Push;
import org.quademex.command.annotation.PushCodeFinder;
import org.quademex.command.json.JSONCommandExecutor;
import org.quademex.command.spring.SpringConventionBeanLocator;
import org.quademex.json.JsonEngine;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The executor, dispatcher, scanner, JSON executor, MessageUtils and PushCodeFinder, through a
 * Spring context declared as a caller would.
 */
public class CommandFlowTest {

	/**
	 * Static and written by the recording interceptors, so the order test clears it before its
	 * first call.
	 */
	static final List<String> log = new ArrayList<String>();
	static AnnotationConfigApplicationContext context;

	@Configuration
	static class Beans {
		@Bean
		SpringConventionBeanLocator locator() {
			return new SpringConventionBeanLocator();
		}

		@Bean
		MessageDispatcher dispatcher(SpringConventionBeanLocator locator) {
			// The singleton, so the tests' own getInstance() calls see this configured dispatcher.
			MessageDispatcher dispatcher = MessageDispatcher.getInstance();
			dispatcher.setConventionBeanLocator(locator);
			return dispatcher;
		}

		@Bean(name = "shop")
		JSONCommandExecutor shop() {
			JSONCommandExecutor executor = new JSONCommandExecutor();
			executor.setJsonEngine(new JsonEngine());
			// A command named here still runs, but its config is not kept in getCommands(), as the
			// first test checks.
			executor.setExcludeCommand("denied");
			executor.addInterceptors(new RecordingInterceptor("a", log));
			executor.addInterceptors(new RecordingInterceptor("b", log));
			// Refuses a request without text, building the response itself.
			executor.addInterceptors(invocation -> {
				if (((EchoRequest) invocation.getRequest()).text == null) {
					// safeGetResponse builds the config's response type, EchoResponse here, and
					// needLogin gives it code 5 with no message.
					MessageUtils.needLogin(MessageUtils.safeGetResponse(invocation));
				} else {
					invocation.invoke();
				}
			});
			return executor;
		}

		/**
		 * Named so that command "echo" of the executor "shop" resolves to this bean.
		 */
		@Bean(name = "shop.echoAction")
		EchoAction echo() {
			return new EchoAction();
		}

		@Bean(name = "shop.deniedAction")
		EchoAction denied() {
			return new EchoAction();
		}

		@Bean(initMethod = "initialize")
		CommandScanner scanner(SpringConventionBeanLocator locator) {
			CommandScanner scanner = new CommandScanner();
			scanner.setConventionBeanLocator(locator);
			// A comma-separated list: the first entry is a service, the second lacks @Service and
			// the third does not load. The context still starts, and of the codes involved only
			// 101 is found.
			scanner.setService("org.quademex.command.Fixtures$ShopService, org.quademex.command.Fixtures$NotAService, no.such.Type");
			return scanner;
		}
	}

	@BeforeClass
	public static void start() {
		context = new AnnotationConfigApplicationContext(Beans.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Test
	public void processRunsInterceptorsInOrderAroundTheNamedAction() {
		CommandExecutor executor = context.getBean("shop", CommandExecutor.class);
		log.clear();
		// Logs a>, b>, <b, <a, because each recording interceptor writes before and after the rest
		// of the chain.
		EchoResponse one = executor.process("echo", request("one"));
		assertEquals("echo one", one.getMsg());
		assertEquals(Arrays.asList("a>", "b>", "<b", "<a"), log);
		assertEquals("echo two", executor.<EchoResponse>process("echo", request("two")).getMsg());

		// The request has no text, so the third interceptor answers code 5 itself without calling
		// invoke(), and the action does not run.
		EchoResponse refused = executor.process("echo", request(null));
		assertEquals(5, refused.getCode());
		assertNull(refused.getMsg());

		try {
			executor.process("nothing", request("x"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("command [nothing] is not found!", e.getMessage());
		}
		// an excluded command runs but its config is not kept
		assertEquals("echo x", executor.<EchoResponse>process("denied", request("x")).getMsg());
		assertTrue(executor.getCommands().containsKey("echo"));
		assertFalse(executor.getCommands().containsKey("denied"));
	}

	@Test
	public void includedCommandsAloneAreKept() {
		// This executor gets no locator. Per SpringConventionBeanLocator, it builds its own, which
		// shares the static context from start().
		CommandExecutor executor = new CommandExecutor();
		executor.setIncluedCommand("echo");
		executor.setExcludeCommand("echo");
		executor.setNamespace("shop");
		executor.process("echo", request("x"));
		executor.process("denied", request("x"));
		// echo is kept even though it is also excluded, and denied is dropped because it is not
		// included, so the include list decides on its own.
		assertEquals(Arrays.asList("echo"), new ArrayList<String>(executor.getCommands().keySet()));
	}

	@Test
	public void dispatcherFindsExecutorByNamespaceAndCommandByCode() {
		MessageDispatcher dispatcher = MessageDispatcher.getInstance();
		assertEquals("echo one", dispatcher.service("shop", "echo", request("one")).getMsg());
		assertEquals("echo two", dispatcher.service("shop", "echo", request("two")).getMsg());
		// Found by namespace and command name; the request class comes from EchoAction's Action
		// type arguments.
		assertEquals(EchoRequest.class, dispatcher.findCommandCfg("shop", "echo").getRequestClass());
		try {
			// An unknown namespace raises IllegalArgumentException rather than giving a null
			// response.
			dispatcher.service("unknown", "echo", request("x"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void scannerRegistersOnlyValidCommandsOfServiceInterfaces() {
		MessageDispatcher dispatcher = MessageDispatcher.getInstance();
		CommandConfig config = dispatcher.findCommandCfg(101);
		assertEquals(EchoRequest.class, config.getRequestClass());
		assertEquals(EchoResponse.class, config.getResponseClass());
		// 102 returns a String, 103 takes no argument, and 109 sits on an interface without
		// @Service, so none of them is found.
		assertNull(dispatcher.findCommandCfg(102));
		assertNull(dispatcher.findCommandCfg(103));
		assertNull(dispatcher.findCommandCfg(109));
	}

	@Test
	public void jsonCommandsAnswerJsonOrTheFixedErrorBody() {
		JSONCommandExecutor executor = context.getBean("shop", JSONCommandExecutor.class);
		assertTrue(executor.process("echo", "{\"text\": \"one\"}").contains("\"msg\":\"echo one\""));
		assertTrue(executor.process("echo", "{\"text\": \"two\"}").contains("\"msg\":\"echo two\""));
		// The same fixed body answers an unknown command, a cut-off JSON body and an action that
		// throws.
		String error = "{\"code\": 1, \"msg\": \"system error!\"}";
		assertEquals(error, executor.process("nothing", "{}"));
		assertEquals(error, executor.process("echo", "{\"text\": "));
		assertEquals(error, executor.process("echo", "{\"text\": \"fail\"}"));
	}

	@Test
	public void responseCodes() {
		assertTrue(MessageUtils.isSuccess(MessageUtils.success(new Response())));
		assertFalse(MessageUtils.isSuccess(MessageUtils.systemError(new Response())));
		assertFalse(MessageUtils.isSuccess(null));
		assertEquals(2, MessageUtils.invalidRequest(new Response()).getCode());
		assertEquals(8, MessageUtils.exclusiveLogin(new Response()).getCode());

		ActionInvocation invocation = new ActionInvocation();
		invocation.setConfig(new CommandConfig("shop", "echo", 101, EchoRequest.class, EchoResponse.class));
		// With no response set yet, safeGetResponse makes one of the config's response class and
		// stores it, so the next call returns the same object.
		Response response = MessageUtils.safeGetResponse(invocation);
		assertEquals(EchoResponse.class, response.getClass());
		assertSame(response, MessageUtils.safeGetResponse(invocation));
	}

	@Push(7)
	static class Pushed {
	}

	@Test
	public void pushCodeComesFromTheAnnotation() {
		assertEquals(7, PushCodeFinder.findCode(new Pushed()));
		// A class without @Push and a null argument both give 0.
		assertEquals(0, PushCodeFinder.findCode("not pushed"));
		assertEquals(0, PushCodeFinder.findCode(null));
	}
}
