/*
 * Maps a message's class to the code in its Push annotation, caching each class in a concurrent
 * map. A null message gives 0. An unannotated class also gives 0, and that 0 is cached, so later
 * lookups skip the annotation read.
 */
package org.quademex.command.annotation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushCodeFinder {

	private static final Logger logger = LoggerFactory.getLogger(PushCodeFinder.class);
	
	private static ConcurrentMap<Class, Integer> codeMap = new ConcurrentHashMap<Class, Integer>();
	
	public static int findCode(Object message) {
		if (message == null) {
			return 0;
		}
		Class clazz = message.getClass();
		Integer code = codeMap.get(clazz);
		if (code != null) {
			return code;
		}
		Push push = (Push) clazz.getAnnotation(Push.class);
		if (push == null) {
			logger.warn("cannot push message for type {}", clazz);
			code = 0;
		}
		else {
			code = push.value();
		}
		
		codeMap.put(clazz, code);
		
		return code;
	}
}
