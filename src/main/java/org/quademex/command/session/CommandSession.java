/*
 * A serializable Session that holds attributes in a concurrent map, along with a random id, a
 * last-access time and a validity flag; invalidate() clears the flag and reports the session to
 * its manager.
 */
package org.quademex.command.session;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session kept by its manager, such as in a cache; the manager link is not stored with it.
 */
public class CommandSession implements Session, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each instance draws its own random UUID as its id.
     */
    private final String id = UUID.randomUUID().toString();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private volatile long lastAccessedTime = System.currentTimeMillis();
    private volatile boolean valid = true;
    /**
     * Transient, so a deserialized session has no manager until setSessionManager is called, and
     * invalidate() would throw before then.
     */
    private transient SessionManager sessionManager;

    public CommandSession(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // ConcurrentHashMap rejects null values, so a null value removes the attribute instead.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public void updateLastAccessedTime() {
        lastAccessedTime = System.currentTimeMillis();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void invalidate() {
        valid = false;
        sessionManager.invalid(this);
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }
}
