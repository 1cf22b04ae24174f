/*
 * Runs a command whose request arrives as JSON text. It finds the command's config to learn the
 * request class, parses the JSON into that class, hands the request to CommandExecutor.process,
 * and turns the Response back into JSON. jsonEngine must be set before the first call.
 */
package org.quademex.command.json;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quademex.command.CommandConfig;
import org.quademex.command.CommandExecutor;
import org.quademex.command.Request;
import org.quademex.command.Response;
import org.quademex.json.JsonEngine;

public class JSONCommandExecutor extends CommandExecutor {

	// ~=====================================================================
	private final static Log logger = LogFactory.getLog(JSONCommandExecutor.class);

	private JsonEngine jsonEngine;

	// ~=====================================================================
	public String process(String command, String json) {

		String responseJSON = null;
		try {
			// The config is looked up before parsing, when no request object exists yet.
			CommandConfig config = findCommandConfig(command, null);
			Request request = jsonEngine.readObject(json, config.getRequestClass());
			Response response = super.process(command, request);
			responseJSON = jsonEngine.writeJson(response);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("json command executing error!", e);
			}
			StringBuilder buff = new StringBuilder();
			buff.append('{');
			buff.append("\"code\": ").append(1).append(", ");
			buff.append("\"msg\": ").append("\"").append("system error!").append("\"");
			buff.append('}');
			responseJSON = buff.toString();
		}

		return responseJSON;
	}

	// ~=====================================================================
	public void setJsonEngine(JsonEngine jsonEngine) {

		this.jsonEngine = jsonEngine;
	}

}
