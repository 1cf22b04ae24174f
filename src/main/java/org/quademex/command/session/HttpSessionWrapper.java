/*
 * Adapts a servlet HttpSession to Session: the id and attributes go straight to the HttpSession,
 * while the access time and validity are tracked in this wrapper.
 */
package org.quademex.command.session;

import javax.servlet.http.HttpSession;

/**
 * A Session over the servlet container's HttpSession.
 */
public class HttpSessionWrapper implements Session {
    private final HttpSession httpSession;
    private volatile long lastAccessedTime;
    private volatile boolean valid = true;

    public HttpSessionWrapper(HttpSession httpSession) {
        this.httpSession = httpSession;
        // Starts from the container's last access time; updateLastAccessedTime later changes only
        // this copy, not the HttpSession's.
        this.lastAccessedTime = httpSession.getLastAccessedTime();
    }

    @Override
    public String getId() {
        return httpSession.getId();
    }

    @Override
    public Object getAttribute(String name) {
        return httpSession.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        httpSession.setAttribute(name, value);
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
        // The wrapper is marked invalid before the HttpSession is, so isValid() reports false even
        // if this call throws.
        httpSession.invalidate();
    }
}
