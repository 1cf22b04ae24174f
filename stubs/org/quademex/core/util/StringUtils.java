/*
 * Stand-in for the maker's core module (org.quademex.core.util.StringUtils), which can't be had:
 * only the members this library calls.
 */
package org.quademex.core.util;

import java.util.List;

import com.google.common.base.Splitter;

public abstract class StringUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean notEmpty(String text) {
		return !isEmpty(text);
	}

	public static boolean hasText(String text) {
		return org.springframework.util.StringUtils.hasText(text);
	}

	/**
	 * "a.B, c.D" gives [a.B, c.D]; empty entries are dropped.
	 */
	public static List<String> toList(String text) {
		return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(text == null ? "" : text);
	}
}
