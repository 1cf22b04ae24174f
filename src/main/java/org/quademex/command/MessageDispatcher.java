/*
 * Process-wide singleton that routes a call by namespace to a CommandExecutor, and looks up
 * CommandConfigs by numeric code. Executors are held in a synchronized map; on a first miss one is
 * fetched from the ConventionBeanLocator by namespace name. The result, null included, is stored,
 * so an unknown namespace is not looked up again. CommandScanner fills both tables.
 */
package org.quademex.command;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDispatcher {
	private ConventionBeanLocator conventionBeanLocator;
	private Map<String, CommandExecutor> executors = Collections.synchronizedMap(new HashMap<String, CommandExecutor>());
	private Map<Integer, CommandConfig> commandTable = new HashMap<Integer, CommandConfig>();

	private MessageDispatcher() {
	}
	
	public static final MessageDispatcher getInstance() {
		return instance;
	}

	public Response service(String namespace, String method, Request request) {
		CommandExecutor exec = findExecutor(namespace);
		if (exec != null) {
			return exec.process(method, request);
		}
		throw new IllegalArgumentException(new StringBuilder("unknow namespace: ").append(namespace).toString());
	}
	
	public CommandConfig findCommandCfg(int commandCode) {
		return commandTable.get(commandCode);
	}
	
	public CommandConfig findCommandCfg(String namespace, String method) {
		CommandExecutor exec = findExecutor(namespace);
		if (exec == null) {
			return null;
		}
		// No request is available here, so a config built lazily for this lookup gets null.
		return exec.findCommandConfig(method, null);
	}

	protected CommandExecutor findExecutor(String namespace) {
		CommandExecutor exec = executors.get(namespace);
		if (exec != null) {
			return exec;
		}
		
		// A stored null marks a namespace already resolved as absent, which get alone cannot tell
		// apart from never looked up.
		if(executors.containsKey(namespace)) {
			//如果已经解析过不存在该命令空间，则直接返回空.
			return null;
		}
		
		// The locator must be set before the first lookup. Because the finally block runs even
		// when getBean throws, a failed lookup stores null and later calls return null without
		// retrying.
		try {
			exec = (CommandExecutor) conventionBeanLocator.getBean(namespace);
		} 
		finally {
			addCommandExecutor(namespace, exec);
		}
		return exec;
	}
	
	public void addCommandExecutor(String namespace, CommandExecutor exec) {
		executors.put(namespace, exec);
	}
	
	public void addCommands(List<CommandConfig> list) {
		for (CommandConfig cfg : list) {
			// Keyed by command code, so a later config with the same code replaces the earlier
			// one.
			commandTable.put(cfg.getCommandCode(), cfg);
		}
	}
	
	public void setConventionBeanLocator(ConventionBeanLocator conventionBeanLocator) {
		this.conventionBeanLocator = conventionBeanLocator;
	}

	public static final MessageDispatcher instance = new MessageDispatcher();
	
}
