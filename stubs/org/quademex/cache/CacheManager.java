/*
 * Stand-in for the maker's cache module (org.quademex.cache.CacheManager), which can't be had: an
 * in-memory cache on this machine whose entries expire.
 */
package org.quademex.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

	private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

	public <T> T get(String key, Class<T> type) {
		Entry entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.expires > 0 && entry.expires <= System.currentTimeMillis()) {
			entries.remove(key, entry);
			return null;
		}
		return type.cast(entry.value);
	}

	/**
	 * @param seconds time to live; 0 or less keeps the entry until it is deleted
	 */
	public void set(String key, Object value, int seconds) {
		long expires = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
		entries.put(key, new Entry(value, expires));
	}

	public void delete(String key) {
		entries.remove(key);
	}

	private static final class Entry {
		final Object value;
		final long expires;

		Entry(Object value, long expires) {
			this.value = value;
			this.expires = expires;
		}
	}
}
