/*
 * Stand-in for the maker's web module (org.quademex.web.ServletUtils), which can't be had: the
 * current request through Spring's RequestContextHolder, with only the members this library calls.
 */
package org.quademex.web;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class ServletUtils {

	private static final String LOCALE_SESSION_ATTRIBUTE = ServletUtils.class.getName() + ".LOCALE";

	/**
	 * @return the current request, or null outside one
	 */
	public static HttpServletRequest getRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
	}

	public static HttpSession getSession(boolean create) {
		HttpServletRequest request = getRequest();
		return request != null ? request.getSession(create) : null;
	}

	/**
	 * The x-forwarded-for header that a forwarding proxy sends, else the request's address.
	 */
	public static String getRemoteAddr() {
		HttpServletRequest request = getRequest();
		if (request == null) {
			return null;
		}
		String forwarded = request.getHeader("x-forwarded-for");
		return StringUtils.hasText(forwarded) ? forwarded : request.getRemoteAddr();
	}

	/**
	 * Keeps the locale in the user's session.
	 */
	public static void setLocale(Locale locale) {
		HttpSession session = getSession(true);
		if (session != null) {
			session.setAttribute(LOCALE_SESSION_ATTRIBUTE, locale);
		}
	}

	/**
	 * The locale kept in the user's session, else the request's, else the JVM default.
	 */
	public static Locale getLocale() {
		HttpServletRequest request = getRequest();
		if (request == null) {
			return Locale.getDefault();
		}
		HttpSession session = request.getSession(false);
		Locale locale = session != null ? (Locale) session.getAttribute(LOCALE_SESSION_ATTRIBUTE) : null;
		return locale != null ? locale : request.getLocale();
	}
}
