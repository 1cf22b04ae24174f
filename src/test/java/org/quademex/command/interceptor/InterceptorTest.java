/*
 * Exercises five pieces of command handling, mostly by wiring one interceptor and one action into
 * a CommandExecutor through the executor helper and checking what process returns, throws or
 * prints. The logger test captures System.err, the transaction test runs against an in-memory H2
 * database, and the locale test binds a mock HTTP request through Spring's RequestContextHolder.
 * Both the static command context and the request attributes outlive a test method, so clear
 * resets them after each one.
 */
package org.quademex.command.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.quademex.command.Action;
import org.quademex.command.CommandContext;
import org.quademex.command.CommandExecutor;
import org.quademex.command.Fixtures;
import org.quademex.command.Fixtures.EchoAction;
import org.quademex.command.Fixtures.EchoRequest;
import org.quademex.command.Fixtures.EchoResponse;
import org.quademex.command.Interceptor;
import org.quademex.command.Response;
import org.quademex.command.async.Event;
import org.quademex.command.async.MessageQueue;
import org.quademex.command.spring.TransactionInterceptor;
import org.quademex.command.support.ChangeLocaleAction;
import org.quademex.command.support.ChangeLocaleRequest;
import org.quademex.web.ServletUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * LoggerInterceptor, MessageInterceptor, TransactionInterceptor, ChangeLocaleAction and
 * MessageQueue.
 */
public class InterceptorTest {

	@After
	public void clear() {
		// Another test's remote address, or its mock request with a German Accept-Language header,
		// would otherwise still be visible to the next test.
		CommandContext.setContext(null);
		RequestContextHolder.resetRequestAttributes();
	}

	/**
	 * Only the interceptor under test runs, and only the given command name resolves to the
	 * action.
	 */
	static CommandExecutor executor(String command, Action action, Interceptor interceptor) {
		CommandExecutor executor = new CommandExecutor();
		executor.setInterceptors(Collections.singletonList(interceptor));
		executor.setActions(Collections.<String, Action>singletonMap(command, action));
		return executor;
	}

	/**
	 * The session id "s-1" is what the logger test expects to find in its log line.
	 */
	static EchoRequest request(String text) {
		EchoRequest request = Fixtures.request(text);
		request.setSessionId("s-1");
		return request;
	}

	@Test
	public void loggerWritesBeforeAndAfterButNotAfterAFailure() {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(CommandContext.REMOTE_ADDRESS, "127.0.0.7");
		CommandContext.setContext(new CommandContext(values));
		LoggerInterceptor logger = new LoggerInterceptor();
		logger.setLoggerCatalog("commands");
		CommandExecutor executor = executor("echo", new EchoAction(), logger);
		// System.err is swapped for an autoflushing buffer so the logger output can be read back,
		// and the finally block restores it even when an assertion or the expected failure
		// escapes.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			executor.process("echo", request("one"));
			try {
				// The test expects the "fail" text to make the echo action throw
				// IllegalStateException.
				executor.process("echo", request("fail"));
				fail();
			} catch (IllegalStateException expected) {
			}
		} finally {
			System.setErr(err);
		}
		String text = out.toString();
		assertTrue(text, text.contains("command executing...\n\t\tcommand = echo, \thttp session id = s-1,\tremote ip = 127.0.0.7 (null)"));
		// Splitting on a phrase yields one more piece than it has matches, so 3 pieces means 2
		// "executing" lines, one per call. Only one "executed" line is expected, because the
		// failing call logs nothing after it throws.
		assertEquals(2, text.split("command executing").length - 1);
		assertEquals(1, text.split("command executed").length - 1);
	}

	@Test
	public void messagesAreFilledOnlyWhenMissing() {
		// Code 9 makes the lookup throw, so the last call checks that the message falls back to
		// the code as text.
		MessageInterceptor messages = new MessageInterceptor() {
			protected String internationalizeMessage(int code) {
				if (code == 9) {
					throw new IllegalArgumentException();
				}
				return "message " + code;
			}
		};
		// The response code is the text length, and a message is already set only for texts
		// starting with "k". The three calls therefore cover a missing message, a kept message and
		// a failing lookup.
		Action action = new Action<EchoRequest, Response>() {
			public Response execute(EchoRequest request) {
				Response response = new Response();
				response.setCode(request.text.length());
				response.setMsg(request.text.startsWith("k") ? "kept" : null);
				return response;
			}
		};
		CommandExecutor executor = executor("say", action, messages);
		// "abc" has length 3, and the missing message is filled with "message 3".
		assertEquals("message 3", executor.<Response>process("say", request("abc")).getMsg());
		assertEquals("kept", executor.<Response>process("say", request("kkk")).getMsg());
		// Length 9 hits the throwing lookup, and the message becomes "9".
		assertEquals("9", executor.<Response>process("say", request("123456789")).getMsg());
	}

	@Test
	public void transactionsCommitOrRollBack() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
		// survives after the creating connection is returned.
		DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:commands;DB_CLOSE_DELAY=-1");
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("create table item (name varchar(20))");
		TransactionInterceptor transactions = new TransactionInterceptor();
		transactions.setTransactionManager(new DataSourceTransactionManager(dataSource));
		Action action = new Action<EchoRequest, Response>() {
			public Response execute(EchoRequest request) {
				// JdbcTemplate gets its connection through Spring's DataSourceUtils, so this
				// insert joins the transaction the interceptor opened on the same DataSource.
				jdbc.update("insert into item (name) values (?)", request.text);
				if (request.text.equals("lost")) {
					// Closing the transaction's bound connection makes the later commit fail,
					// which the test expects as a TransactionSystemException mentioning "commit".
					JdbcUtils.closeConnection(DataSourceUtils.getConnection(dataSource));
				}
				if (request.text.startsWith("bad")) {
					throw new IllegalStateException(request.text);
				}
				return new Response();
			}
		};
		CommandExecutor executor = executor("add", action, transactions);
		executor.process("add", request("good"));
		try {
			executor.process("add", request("bad"));
			fail();
		} catch (IllegalStateException e) {
			assertEquals("bad", e.getMessage());
		}
		try {
			executor.process("add", request("lost"));
			fail();
		} catch (TransactionSystemException e) {
			assertTrue(e.getMessage().contains("commit"));
		}
		// Only "good" is committed. "bad" is rolled back when the action throws, and "lost" never
		// commits.
		assertEquals(Collections.singletonList("good"), jdbc.queryForList("select name from item", String.class));
	}

	@Test
	public void localeIsKeptForTheSession() {
		// The German Accept-Language header is what ServletUtils.getLocale falls back to when
		// nothing usable is stored in the session.
		MockHttpServletRequest httpRequest = new MockHttpServletRequest();
		httpRequest.addHeader("Accept-Language", "de-DE");
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(httpRequest));
		CommandExecutor executor = new CommandExecutor();
		executor.setActions(Collections.<String, Action>singletonMap("changeLocale", new ChangeLocaleAction()));

		// Values and expected locales pair by index. Both "_" and "-" separators are read, the
		// empty text yields Germany from the request header, and "@@" yields the JVM default.
		String[] values = { "fr_FR", "en-US", "", "@@" };
		Locale[] expected = { Locale.FRANCE, Locale.US, Locale.GERMANY, Locale.getDefault() };
		for (int i = 0; i < values.length; i++) {
			ChangeLocaleRequest request = new ChangeLocaleRequest();
			request.setLocale(values[i]);
			// The action answers code 0 even for the empty and unreadable values.
			assertEquals(0, executor.<Response>process("changeLocale", request).getCode());
			assertEquals(expected[i], ServletUtils.getLocale());
		}
	}

	@Test
	public void eventsComeOutInPriorityOrder() throws InterruptedException {
		// A lower number polls first, so the order is high (1), middle (3), low (5).
		Event low = new Event(5), high = new Event(1), middle = new Event(3);
		MessageQueue queue = MessageQueue.getInstance();
		queue.addMessage(low);
		queue.addMessage(high);
		queue.addMessage(middle);
		assertSame(high, queue.pollMessage());
		assertSame(middle, queue.pollMessage());
		assertSame(low, queue.pollMessage());

		// Polling the now-empty shared queue blocks. The interrupt must end that poll within the
		// five-second join, otherwise the thread stays alive and the assertion fails.
		Thread consumer = new Thread(queue::pollMessage);
		consumer.start();
		consumer.interrupt();
		consumer.join(5000);
		assertFalse("an interrupted poll keeps waiting", consumer.isAlive());
	}
}
