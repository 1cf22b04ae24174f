/*
 * Stand-in for the maker's JSON module (org.quademex.json.JsonEngine), which can't be had: handed
 * on to Jackson.
 */
package org.quademex.json;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonEngine {

	private final ObjectMapper mapper = new ObjectMapper();

	public <T> T readObject(String json, Class<T> type) throws IOException {
		return mapper.readValue(json, type);
	}

	public String writeJson(Object object) throws IOException {
		return mapper.writeValueAsString(object);
	}
}
