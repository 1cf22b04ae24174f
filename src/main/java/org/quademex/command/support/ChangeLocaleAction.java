/*
 * Sets the locale for the current web request. It uses the request's locale parameter when
 * present, falls back to the HTTP request's own locale when the parameter is empty, and falls back
 * to the JVM default when neither yields a locale. The response code is 0 whichever source was
 * used.
 */
package org.quademex.command.support;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quademex.command.Action;
import org.quademex.command.Response;
import org.quademex.core.util.LocaleParser;
import org.quademex.core.util.StringUtils;
import org.quademex.web.ServletUtils;

public class ChangeLocaleAction implements Action<ChangeLocaleRequest, Response> {
    private static final Log logger = LogFactory.getLog(ChangeLocaleAction.class);

    public ChangeLocaleAction() {
    }

    @Override
    public Response execute(ChangeLocaleRequest request) {
        Response response = new Response();
        // A null request is treated the same as an empty parameter.
        String paramValue = request != null ? request.getLocale() : null;
        HttpServletRequest httpRequest = ServletUtils.getRequest();
        Locale locale = null;
        if (StringUtils.isEmpty(paramValue)) {
            locale = httpRequest.getLocale();
        } else {
            // A null result from the parser also falls through to the JVM default below.
            locale = LocaleParser.parse(paramValue, null);
        }
        // Covers both a null parse result and an HTTP request that reports no locale.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("locale to be set: " + locale);
        }
        ServletUtils.setLocale(locale);
        locale = ServletUtils.getLocale();
        response.setCode(0);
        return response;
    }
}
