/*
 * Tracks servlet-container sessions in a map keyed by session id. Entries are added both when this
 * manager creates a session and when the container reports one through the HttpSessionListener
 * callbacks. getSession refreshes the last-access time of a session it finds and can otherwise
 * create one from the current request's HttpSession. sessionDestroyed removes the entry and passes
 * it to the registered listeners. The map and the listener list are static, so all instances share
 * them.
 */
package org.quademex.command.session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.quademex.core.util.StringUtils;
import org.quademex.web.ServletUtils;

public class HttpSessionManager implements SessionManager, HttpSessionListener {
    protected static Map<String, Session> sessionMap = new ConcurrentHashMap<>();
    /**
     * Starts as an immutable empty list. Each change assigns a fresh copy instead of editing in
     * place, so a notification loop already running keeps iterating the list it started with.
     */
    protected static List<SessionListener> listeners = Collections.emptyList();

    @Override
    public Session getSession(String sessionId, boolean create) {
        // A null or empty id returns null even when create is true.
        if (StringUtils.isEmpty(sessionId)) {
            return null;
        }
        Session session = sessionMap.get(sessionId);
        if (session != null) {
            session.updateLastAccessedTime();
            return session;
        } else {
            // The requested id is not used when creating; the new session carries whatever id the
            // container assigns.
            return create ? createSession() : null;
        }
    }

    @Override
    public Session createSession() {
        HttpSession httpSession = ServletUtils.getSession(true);
        // A null HttpSession from the servlet utility produces a null result instead of a wrapper.
        if (httpSession != null) {
            HttpSessionWrapper session = new HttpSessionWrapper(httpSession);
            // Listeners are not notified here; only the sessionCreated callback notifies them.
            sessionMap.put(session.getId(), session);
            return session;
        } else {
            return null;
        }
    }

    @Override
    public void updateSession(Session session) {
        sessionMap.put(session.getId(), session);
    }

    @Override
    public void invalid(Session session) {
        // Invalidated first, so a sessionDestroyed fired by the container still finds it in the map;
        // removed even when the underlying session was already invalid.
        try {
            session.invalidate();
        } finally {
            sessionMap.remove(session.getId());
        }
    }

    public void sessionCreated(HttpSessionEvent event) {
        HttpSession httpSession = event.getSession();
        HttpSessionWrapper session = new HttpSessionWrapper(httpSession);
        // If createSession already stored this id, this replaces that wrapper with a new one for
        // the same HttpSession.
        sessionMap.put(session.getId(), session);
        onSessionCreated(session);
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        HttpSession httpSession = event.getSession();
        // Listeners receive whatever the removal returned, which is null when the id was never in
        // the map.
        Session session = sessionMap.remove(httpSession.getId());
        onSessionDestroyed(session);
    }


    public void onSessionCreated(Session session) {
        for (SessionListener listener : listeners) {
            listener.sessionCreated(session);
        }
    }

    public void onSessionDestroyed(Session session) {
        for (SessionListener listener : listeners) {
            listener.sessionDestroyed(session);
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
        // Copy, add, then reassign, so no list that is being iterated is ever modified.
        List<SessionListener> listenersCopy = new ArrayList<>(listeners);
        listenersCopy.add(listener);
        listeners = listenersCopy;
    }
}
