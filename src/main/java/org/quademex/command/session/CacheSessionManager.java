/*
 * Keeps command sessions in a shared cache under a prefixed key built from the session id, while
 * the inherited support class notifies listeners and runs the per-session expiry check. getSession
 * reads the cache and creates a session only on a miss when asked to. createSessionInternal writes
 * the new session to the cache before notifying listeners, so the check task scheduled during
 * notification can find it. Each cache entry lives for twice the session timeout, converted to
 * seconds.
 */
package org.quademex.command.session;

import java.util.concurrent.TimeUnit;

import org.quademex.cache.CacheManager;
import org.quademex.cache.Keys;

public class CacheSessionManager extends SessionManagerSupport implements SessionManager {
    private CacheManager cacheManager;
    /**
     * Field initializers run after the superclass constructor, so this uses the inherited
     * 15-minute default: 900000 ms × 2 = 1800000 ms, giving 1800 seconds.
     */
    private int cacheTimeout = (int) TimeUnit.MILLISECONDS.toSeconds(sessionTimeout * 2);
    private final Keys keys = new Keys("org.quademex.command.session/");

    @Override
    public Session getSession(String sessionId, boolean create) {
        String key = keys.cacheKey(sessionId);
        CommandSession session = cacheManager.get(key, CommandSession.class);
        if (session == null) {
            if (create) {
                session = createSessionInternal();
            }
        } else {
            // Only sessions read back from the cache are reattached here; a newly created one
            // already received this manager through its constructor.
            session.setSessionManager(this);
        }
        return session;
    }

    @Override
    public void updateSession(Session session) {
        String key = keys.cacheKey(session.getId());
        cacheManager.set(key, session, cacheTimeout);
    }

    @Override
    public void invalid(Session session) {
        onSessionDestroyed(session);
        String key = keys.cacheKey(session.getId());
        cacheManager.delete(key);
    }

    @Override
    public Session createSession() {
        return createSessionInternal();
    }

    private CommandSession createSessionInternal() {
        CommandSession session = new CommandSession(this);
        // The session must be stored before onSessionCreated, because the scheduled check later
        // finds the session through getSession, which only reads the cache.
        updateSession(session);
        onSessionCreated(session);
        return session;
    }


    public void setSessionTimeout(long sessionTimeout) {
        super.setSessionTimeout(sessionTimeout);
        // Recomputed so the cache lifetime stays at twice the timeout; for example, 60000 ms gives
        // 120 seconds.
        this.cacheTimeout = (int) TimeUnit.MILLISECONDS.toSeconds(sessionTimeout * 2);
    }

    public void setSessionTimeoutMinutes(int sessionTimeout) {
        super.setSessionTimeoutMinutes(sessionTimeout);
        // For example, 30 minutes gives 60 minutes, which is 3600 seconds.
        this.cacheTimeout = (int) TimeUnit.MINUTES.toSeconds(sessionTimeout * 2);
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }
}
