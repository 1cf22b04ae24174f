/*
 * Callbacks for a session's creation and its destruction.
 */
package org.quademex.command.session;

public interface SessionListener {

    void sessionCreated(Session session);

    void sessionDestroyed(Session session);
}
