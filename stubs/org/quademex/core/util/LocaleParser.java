/*
 * Stand-in for the maker's core module (org.quademex.core.util.LocaleParser), which can't be had:
 * only the member this library calls, handed on to Spring.
 */
package org.quademex.core.util;

import java.util.Locale;

public abstract class LocaleParser {

	/**
	 * "fr_FR" and "en-US" are read; fallback when the text is empty or can't be read.
	 */
	public static Locale parse(String text, Locale fallback) {
		try {
			Locale locale = org.springframework.util.StringUtils.parseLocale(text);
			return locale != null ? locale : fallback;
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
