/*
 * Stand-in for the maker's cache module (org.quademex.cache.Keys), which can't be had.
 */
package org.quademex.cache;

/**
 * Cache keys of one kind: prefix + id.
 */
public class Keys {

	private final String prefix;

	public Keys(String prefix) {
		this.prefix = prefix;
	}

	public String cacheKey(String id) {
		return prefix + id;
	}
}
