package org.quademex.command.support;

import org.quademex.command.Request;

public class ChangeLocaleRequest extends Request {
    private static final long serialVersionUID = 1L;

    /**
     * Such as "fr_FR" or "en-US"; empty for the HTTP request's own locale.
     */
    private String locale;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
