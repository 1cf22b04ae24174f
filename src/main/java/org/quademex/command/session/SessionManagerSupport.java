/*
 * Base for session managers that expire idle sessions by scheduling one check task per session on
 * a two-thread scheduler. onSessionCreated notifies the listeners and schedules the first check
 * one full timeout later. Each check looks the session up through the subclass's getSession, then
 * either invalidates it once it has been idle for the whole timeout or reschedules itself for the
 * remaining time. futureMap holds the pending check for each session id so that onSessionDestroyed
 * and destroy can cancel it.
 */
package org.quademex.command.session;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.quademex.core.tool.TryFreeTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SessionManagerSupport implements SessionManager {
    private static final Logger logger = LoggerFactory.getLogger(SessionManagerSupport.class);
    /**
     * Stored in milliseconds; 15 minutes is 900000.
     */
    protected long sessionTimeout = TimeUnit.MINUTES.toMillis(15);
    private boolean destroyOnShutdown = false;
    private List<SessionListener> listeners = Collections.emptyList();
    private final ScheduledExecutorService executor;
    /**
     * Holds one future per session id; every reschedule overwrites the earlier entry.
     */
    private final ConcurrentMap<String, ScheduledFuture> futureMap = new ConcurrentHashMap<>();

    public SessionManagerSupport() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("session-checker-%d").build();
        // The scheduler exists from construction until destroy shuts it down.
        executor = new ScheduledThreadPoolExecutor(2, threadFactory);
    }

    public void onSessionCreated(Session session) {
        for (SessionListener listener : listeners) {
            listener.sessionCreated(session);
        }
        createSessionTask(session);
    }



    public void onSessionDestroyed(Session session) {
        // When this is reached from the check task itself through invalid, the removed future is
        // that task's own, and cancel(true) interrupts its running thread.
        ScheduledFuture future = futureMap.remove(session.getId());
        destroySession(session, future);
    }

    public void createSessionTask(Session session){
        Runnable command = new CheckSessionTask(session.getId());
        // The first check runs one full timeout after creation; later checks run at the remaining
        // offset.
        scheduleTask(session.getId(), command, sessionTimeout);
    }

    public void destroy() {
        // With the default of false, shutdown only stops the scheduler and listeners hear nothing.
        if (destroyOnShutdown) {
            for (Map.Entry<String, ScheduledFuture> entry: futureMap.entrySet()) {
                String sessionId = entry.getKey();
                ScheduledFuture future = entry.getValue();
                // Passes create=false so no session is created during shutdown; ids whose session
                // is already gone are skipped.
                Session session = this.getSession(sessionId, false);
                if (session != null) {
                    destroySession(session, future);
                }
            }
        }
        // Interrupts checks that are running and discards those still queued.
        executor.shutdownNow();
    }

    protected void destroySession(Session session, ScheduledFuture future) {
        // A null session skips the listeners, but its future is still cancelled.
        if (session != null) {
            for (SessionListener listener : listeners) {
                listener.sessionDestroyed(session);
            }
        }
        if (future != null) {
            future.cancel(true);
        }
    }

    @Override
    public void setListeners(List<SessionListener> listenerlist) {
        listeners = new ArrayList<>(listenerlist);
    }

    @Override
    public void setListener(SessionListener listener) {
        listeners = new ArrayList<>(Arrays.asList(listener));
    }

    @Override
    public void addListener(SessionListener listener) {
        // Copy, add, then reassign, so any loop iterating the old list is unaffected.
        List<SessionListener> listenersCopy = new ArrayList<>(listeners);
        listenersCopy.add(listener);
        listeners = listenersCopy;
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * set session timeout unit MILLISECONDS
     *
     * @param sessionTimeout sessionTimeout
     */
    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void setSessionTimeoutMinutes(int sessionTimeout) {
        // Converted to milliseconds; for example, 30 minutes gives 1800000.
        this.sessionTimeout = TimeUnit.MINUTES.toMillis(sessionTimeout);
    }

    public void setDestroyOnShutdown(boolean destroyOnShutdown) {
        this.destroyOnShutdown = destroyOnShutdown;
    }

    protected void scheduleTask(String sessionId, Runnable command, long delay) {
        ScheduledFuture future = executor.schedule(command, delay, TimeUnit.MILLISECONDS);
        // Overwrites the previous future for this id, so a rescheduled check replaces its own
        // earlier entry.
        futureMap.put(sessionId, future);
    }

    private final class CheckSessionTask extends TryFreeTask {
        String sessionId;

        public CheckSessionTask(String sessionId) {
            this.sessionId = sessionId;
        }

        protected void call() throws Exception {
            Session session = getSession(sessionId, false);
            // The session is already gone, for example evicted from the cache, so its bookkeeping
            // is dropped and no further check is scheduled.
            if (session == null) {
                futureMap.remove(sessionId);
                return;
            }
            // Remaining idle allowance. With a 900000 ms timeout and a last access 600000 ms ago,
            // the offset is 300000, so the check is rescheduled 5 minutes out. With 950000 ms
            // idle, the offset is -50000, so the session expires.
            long offset = sessionTimeout - (System.currentTimeMillis() - session.getLastAccessedTime());
            if (offset <= 0) {
                logger.info("session timeout: {}", sessionId);
                // Skips sessions that are already invalid, so invalid and its destroy
                // notifications are not run twice.
                if (session.isValid()) {
                    invalid(session);
                }
            } else {
                // Reuses this same task instance, so the session id stays fixed across
                // reschedules.
                scheduleTask(session.getId(), this, offset);
            }
        }
    }
}
