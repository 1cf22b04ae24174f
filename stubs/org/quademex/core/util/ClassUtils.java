/*
 * Stand-in for the maker's core module (org.quademex.core.util.ClassUtils), which can't be had:
 * only the members this library calls, handed on to Spring.
 */
package org.quademex.core.util;

import org.springframework.beans.BeanUtils;

public abstract class ClassUtils {

	public static Class findClass(String name) throws ClassNotFoundException {
		return org.springframework.util.ClassUtils.forName(name, null);
	}

	public static <T> T newInstance(Class<T> type) {
		return BeanUtils.instantiateClass(type);
	}
}
