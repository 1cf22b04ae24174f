/*
 * Checks that the session interceptor binds a session only after its id, token and address checks
 * pass, and how the cache-backed and HTTP-backed managers create, find, invalidate and expire
 * sessions. Every manager reports to one listener that appends "created id" or "destroyed id" to
 * events, so tests assert on the order of those entries. The run helper puts a remote address into
 * a fresh command context and runs a "whoami" action, which answers with the session and address
 * it sees. clear stops the cache manager and resets the thread-held state after each test.
 */
package org.quademex.command.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import javax.servlet.http.HttpSessionEvent;

import org.junit.After;
import org.junit.Test;
import org.quademex.cache.CacheManager;
import org.quademex.command.Action;
import org.quademex.command.CommandContext;
import org.quademex.command.CommandExecutor;
import org.quademex.command.Fixtures.EchoRequest;
import org.quademex.command.Fixtures.EchoResponse;
import org.quademex.command.interceptor.SessionInterceptor;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * SessionInterceptor, CacheSessionManager and HttpSessionManager.
 */
public class SessionTest {

    /**
     * The list is synchronized because the expiry test only waits for the destroy event, which may
     * be recorded off the test thread.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final SessionListener listener = new SessionListener() {
        public void sessionCreated(Session session) {
            events.add("created " + session.getId());
        }

        public void sessionDestroyed(Session session) {
            events.add("destroyed " + session.getId());
        }
    };
    final CacheSessionManager cacheManager = new CacheSessionManager();

    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty cache
     * and event list.
     */
    public SessionTest() {
        cacheManager.setCacheManager(new CacheManager());
        cacheManager.setListener(listener);
    }

    @After
    public void clear() {
        cacheManager.destroy();
        CommandContext.setContext(null);
        RequestContextHolder.resetRequestAttributes();
    }

    /** Runs one command with a fresh context; the action answers with the bound session and address. */
    EchoResponse run(SessionInterceptor interceptor, String sessionId, String token, String address) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(CommandContext.REMOTE_ADDRESS, address);
        CommandContext.setContext(new CommandContext(values));
        CommandExecutor executor = new CommandExecutor();
        executor.setInterceptors(Collections.singletonList(interceptor));
        executor.setActions(Collections.<String, Action>singletonMap("whoami", new Action<EchoRequest, EchoResponse>() {
            public EchoResponse execute(EchoRequest request) {
                EchoResponse response = new EchoResponse();
                Session session = CommandContext.session();
                // A null session id in the response means the interceptor bound no session.
                response.sessionId = session != null ? session.getId() : null;
                response.setMsg(CommandContext.remoteAddress());
                return response;
            }
        }));
        EchoRequest request = new EchoRequest();
        request.setSessionId(sessionId);
        request.setToken(token);
        return executor.process("whoami", request);
    }

    @Test
    public void interceptorBindsAKnownSessionAfterItsChecks() {
        SessionInterceptor interceptor = new SessionInterceptor();
        interceptor.setSessionManager(cacheManager);
        interceptor.setCheckIpAddress(true);
        Session session = cacheManager.createSession();
        session.setAttribute("RemoteAddr", "127.0.0.5");
        session.setAttribute("SessionToken", "t1");

        EchoResponse bound = run(interceptor, session.getId(), "t1", null);
        assertEquals(session.getId(), bound.sessionId);
        assertEquals("127.0.0.5", bound.getMsg());
        // An id the manager doesn't know binds nothing.
        assertNull(run(interceptor, "unknown", "t1", null).sessionId);
        // A missing token binds nothing but leaves the session in place, as the next line checks.
        assertNull(run(interceptor, session.getId(), null, null).sessionId);
        assertNotNull(cacheManager.getSession(session.getId(), false));

        // A wrong token both refuses the binding and removes the session from the manager.
        assertNull(run(interceptor, session.getId(), "wrong", null).sessionId);
        assertNull(cacheManager.getSession(session.getId(), false));

        Session moved = cacheManager.createSession();
        moved.setAttribute("RemoteAddr", "127.0.0.5");
        assertNull(run(interceptor, moved.getId(), null, "127.0.0.6").sessionId);
        assertNull(cacheManager.getSession(moved.getId(), false));
    }

    @Test
    public void cacheSessionsAreFoundInvalidatedAndExpired() throws Exception {
        Session session = cacheManager.createSession();
        assertSame(session, cacheManager.getSession(session.getId(), false));
        cacheManager.invalid(session);
        assertNull(cacheManager.getSession(session.getId(), false));
        // invalid reports to the listener, so a creation event is followed by its destruction
        // event.
        assertEquals("created " + session.getId(), events.get(0));
        assertEquals("destroyed " + session.getId(), events.get(1));

        cacheManager.setSessionTimeout(300);
        Session idle = cacheManager.getSession("new", true);
        Session touched = cacheManager.createSession();
        long end = System.currentTimeMillis() + 10000;
        // The loop polls every 30 ms for at most ten seconds until idle has expired. touched has
        // its access time refreshed each round, so it must still exist afterwards.
        while (cacheManager.getSession(idle.getId(), false) != null && System.currentTimeMillis() < end) {
            touched.updateLastAccessedTime();
            Thread.sleep(30);
        }
        assertNull(cacheManager.getSession(idle.getId(), false));
        assertTrue(events.contains("destroyed " + idle.getId()));
        assertNotNull(cacheManager.getSession(touched.getId(), false));

        // After destroy, creating a session throws RejectedExecutionException, which shows that
        // the executor running the expiry checks has been shut down.
        cacheManager.destroy();
        try {
            cacheManager.createSession();
            fail("checker threads still run");
        } catch (RejectedExecutionException expected) {
        }
    }

    @Test
    public void httpSessionsAreRegisteredFoundAndInvalidated() {
        HttpSessionManager manager = new HttpSessionManager();
        manager.setListener(listener);
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The mock request is bound so the manager can reach an HTTP session through it, and
        // createSession opens one there.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        Session created = manager.createSession();
        assertSame(created, manager.getSession(created.getId(), false));

        MockHttpSession httpSession = new MockHttpSession() {
            @Override
            public void invalidate() {
                super.invalidate();
                // As the container does for a registered listener.
                manager.sessionDestroyed(new HttpSessionEvent(this));
            }
        };
        // Registering through the container callback makes the session findable under its HTTP id
        // and fires the listener's creation event.
        manager.sessionCreated(new HttpSessionEvent(httpSession));
        Session registered = manager.getSession(httpSession.getId(), false);
        assertEquals(httpSession.getId(), registered.getId());
        assertEquals("created " + httpSession.getId(), events.get(0));

        // Invalidating the wrapper invalidates the HTTP session, and that session's override feeds
        // the destruction back to the manager.
        manager.invalid(registered);
        assertTrue(httpSession.isInvalid());
        assertFalse(registered.isValid());
        assertNull(manager.getSession(httpSession.getId(), false));
        assertEquals("destroyed " + httpSession.getId(), events.get(1));

        // The session that createSession opened on the mock request is destroyed through the
        // callback, which fires the listener and unregisters it.
        manager.sessionDestroyed(new HttpSessionEvent(request.getSession(false)));
        assertEquals("destroyed " + created.getId(), events.get(2));
        assertNull(manager.getSession(created.getId(), false));
    }
}
