/*
 * Holds request-scoped values in a map bound to the current thread, with static accessors that
 * read and write whichever context that thread last set through setContext. The session, the
 * session value object and the remote address are read under fixed keys. remoteAddress falls back
 * first to the session's "RemoteAddr" attribute and then to ServletUtils. safeGetSession copies
 * what it reads from the session into the context map, so later reads on the same thread come from
 * the map. Each static accessor returns null, or does nothing, when the thread has no context.
 */
package org.quademex.command;

import java.util.Map;

import org.quademex.command.session.Session;
import org.quademex.web.ServletUtils;

/**
 * 环境上下文管理.
 * 
 */
public class CommandContext {

	/**
	 * Raw per-thread slot: statics on a thread see nothing until setContext has been called on
	 * that same thread.
	 */
	protected static ThreadLocal actionContext = new ThreadLocal();

	public static final String SESSION = "org.quademex.command.CommandContext.Session";
	public static final String SESSION_OBEJCT = "org.quademex.command.CommandContext.SessionValueObject";
	public static final String REMOTE_ADDRESS = "org.quademex.command.CommandContext.RemoteAddress";
	
	protected Map<String, Object> context;

	/**
	 * The given map is kept by reference, so puts through this context are visible to whoever
	 * holds that map.
	 */
	public CommandContext(Map<String, Object> context) {
		this.context = context;
	}

	public static void setContext(CommandContext context) {
		actionContext.set(context);
	}

	public static CommandContext getContext() {
		return (CommandContext) actionContext.get();
	}

	public static Session session() {
		return (Session) safeGet(SESSION);
	}

	public static String remoteAddress() {
		String ip = (String) safeGet(REMOTE_ADDRESS);
		if (ip == null) {
			Session session = session();
			if (session != null) {
				ip = (String) session.getAttribute("RemoteAddr");
			}
		}
		if (ip == null) {
			ip = ServletUtils.getRemoteAddr();
		}
		return ip;
	}

	public static Object sessionValueObject() {
		return safeGetSession(SESSION_OBEJCT, "SessionValueObject");
	}

	/**
	 * The context key is tried first; only on a miss is the session read under the separate
	 * session key, and the result is stored back under the context key.
	 */
	public static Object safeGetSession(String contextKey, String sessionKey) {
		Object obj = safeGet(contextKey);
		if (obj != null) {
			return obj;
		}
		// Without a bound context nothing is cached and the session is never consulted, so the
		// result is null.
		CommandContext ctx = getContext();
		if (ctx != null) {
			Session session = session();
			if (session != null) {
				obj = session.getAttribute(sessionKey);
			}
			// 缓存
			ctx.put(contextKey, obj);
		}
		return obj;
	}

	public static Object safeGet(String key) {
		CommandContext ctx = getContext();
		return ctx != null ? ctx.get(key) : null;
	}

	public static void safeSet(String key, Object value) {
		CommandContext ctx = getContext();
		if (ctx != null) {
			ctx.put(key, value);
		}
	}
	
	/**
	 * Gets the specified variable from this context.
	 *
	 * @param key name of the variable to get
	 * @return variable's value or <tt>null</tt> if the variable is undefined
	 */
	public Object get(String key) {
		// A context built with a null map behaves as empty: reads give null and puts are dropped.
		return context != null ? context.get(key) : null;
	}

	/**
	 * Puts a new variable into this context.
	 *
	 * @param key variable's name
	 * @param value variable's value
	 */
	public void put(String key, Object value) {
		if (context != null) {
			context.put(key, value);
		}
	}

	
	
}
