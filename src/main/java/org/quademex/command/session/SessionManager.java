package org.quademex.command.session;

import java.util.List;

public interface SessionManager {

    /**
     * @return the session with this id; when there is none, a new one if create is set, else null
     */
    Session getSession(String sessionId, boolean create);

    Session createSession();

    void updateSession(Session session);

    void invalid(Session session);

    void setListeners(List<SessionListener> listeners);

    void setListener(SessionListener listener);

    void addListener(SessionListener listener);
}
