package org.quademex.command.session;

/**
 * A user's session, kept by a SessionManager.
 */
public interface Session {

    String getId();

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    long getLastAccessedTime();

    void updateLastAccessedTime();

    boolean isValid();

    void invalidate();
}
