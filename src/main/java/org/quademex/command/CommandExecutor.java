/*
 * Resolves a command name to a CommandConfig, wraps it in a fresh ActionInvocation and runs it,
 * returning that invocation's response. Configs come either from setActions/setCommands or lazily
 * from a ConventionBeanLocator bean named after the command, whose name format is derived from the
 * namespace. Lazily built configs are stored in the concurrent map only when the include/exclude
 * lists allow it. Interceptors are shared: initialize adds each registered interceptor to every
 * config already present, and lazily built configs receive the interceptor collection when
 * constructed.
 */
package org.quademex.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.quademex.core.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandExecutor {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final ConcurrentMap<String, CommandConfig> commands = new ConcurrentHashMap<String, CommandConfig>();
	protected final Collection<Interceptor> interceptors = new ArrayList<Interceptor>();

	protected String namespace; // 命令空间
	
	protected String excludeCommand;
	protected String incluedCommand; 

	/**
	 * Checked throwables are wrapped in RuntimeException while runtime ones pass unchanged; the
	 * cast to T is unchecked, so a wrong expected type fails where the caller uses the result.
	 */
	public <T extends Response> T process(String command, Request request) {
		try {
			CommandConfig config = findCommandConfig(command, request);
			if (config == null) {
				throw new RuntimeException(new StringBuilder("command [").append(command).append("] is not found!").toString());
			}
			// Command and request must be set before invoke, which runs the interceptor chain and
			// the action.
			ActionInvocation invocation = createActionInvocation(config);
			invocation.setCommand(command);
			invocation.setRequest(request);
			invocation.invoke();
			return (T) invocation.getResponse();
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	protected CommandConfig findCommandConfig(String command, Request request) {
		// An empty command yields null, which process turns into a "not found" exception.
		if (StringUtils.isEmpty(command)) {
			return null;
		}
		CommandConfig config = commands.get(command);
		if (config == null) {
			config = createCommandConfig(command, request);
			// When insertCommands refuses, the config is rebuilt from the locator on every call
			// for that command.
			if(insertCommands(command))commands.put(command, config);
		}
		return config;
	}

	protected CommandConfig createCommandConfig(String command, Request request) {
		Action action = (Action) getConventionBeanLocator().getBean(command);
		if (action != null) {
			CommandConfig config = new CommandConfig(namespace, command, action, interceptors);
			config.initialize();
			return config;
		}
		
		// A missing bean throws here instead of returning null, so process's own null check is
		// reached only for empty command names.
		throw new RuntimeException(new StringBuilder("command [").append(command).append("] is not found!").toString());
	}

	protected ActionInvocation createActionInvocation(CommandConfig config) {
		ActionInvocation invocation = new ActionInvocation();
		invocation.setConfig(config);
		invocation.setAction(config.getAction());
		// Each invocation gets its own iterator, so chain progress is never shared between
		// concurrent calls on the same config.
		invocation.setInterceptors(config.getInterceptors().iterator());
		return invocation;
	}

	public Map<String, CommandConfig> getCommands() {
		return commands;
	}

	public void setCommands(Map<String, CommandConfig> commands) {
		this.commands.putAll(commands);
	}

	public void setInterceptors(Collection<Interceptor> interceptors) {
		this.interceptors.addAll(interceptors);
	}

	public void addInterceptors(Interceptor interceptor) {
		this.interceptors.add(interceptor);
	}

	/**
	 * These configs are built without namespace or interceptors; the initialize call then attaches
	 * the interceptors registered so far, so setInterceptors must come first.
	 */
	public void setActions(Map<String, Action> actions) {
		Iterator<Map.Entry<String, Action>> iterator = actions.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Action> entry = iterator.next();
			String command = entry.getKey();
			Action action = entry.getValue();
			CommandConfig config = new CommandConfig(command, action);
			config.initialize();
			commands.put(command, config);
		}
		initialize();
	}

	public void initialize() {
		// Returns early when either collection is empty, leaving configs without interceptors.
		if (interceptors.isEmpty()){
			return;
		}
			
		if (commands.isEmpty()){
			return;
		}
			
		for (Interceptor interceptor : interceptors) {
			for (Iterator<Map.Entry<String, CommandConfig>> iterator = commands.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry<String, CommandConfig> entry = iterator.next();
				CommandConfig config = entry.getValue();
				config.addInterceptor(interceptor);
			}
		}
	}

	protected ConventionBeanLocator conventionBeanLocator = null;

	public ConventionBeanLocator getConventionBeanLocator() {
		// A failed default lookup leaves the field null, so the load is retried on each call.
		if (conventionBeanLocator == null) {
			conventionBeanLocator = defaultConventionBeanLocator();
		}
		return conventionBeanLocator;
	}

	private ConventionBeanLocator defaultConventionBeanLocator() {
		try {
			// Loaded by name; any failure, including an absent class, is logged and gives null.
			Class type = Class.forName("org.quademex.command.spring.SpringConventionBeanLocator");
			return (ConventionBeanLocator) type.newInstance();
		} catch (Throwable ignore) {
			logger.warn("default ConventionBeanLocator not found!");
			return null;
		}
	}

	public void setConventionBeanLocator(ConventionBeanLocator conventionBeanLocator) {
		this.conventionBeanLocator = conventionBeanLocator;
	}

	public void setActionNameFormat(String actionNameFormat) {
		getConventionBeanLocator().setBeanNameFormat(actionNameFormat);
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;

		// For example, namespace "user" produces the bean name format "user.%sAction".
		StringBuilder beanName = new StringBuilder().append(namespace).append(".%sAction");
		setActionNameFormat(beanName.toString());
	}

	public String getNamespace() {
		return namespace;
	}

	
	/**
	 * A non-empty include list decides alone: with "a,b", "a" is cached and "c" is not, and the
	 * exclude list is then ignored. Entries are split on commas without trimming, so "a, b" lists
	 * " b".
	 */
	private boolean insertCommands(String command){
		if(!StringUtils.isEmpty(incluedCommand)){
			String[] commands = incluedCommand.split(",");
          if(Arrays.asList(commands).contains(command)) return true;
          return false;
		}
		
		if(!StringUtils.isEmpty(excludeCommand)){
			String[] commands = excludeCommand.split(",");
	          if(Arrays.asList(commands).contains(command)) return false;
		}
       return  true;
	}
	
	
	public String getExcludeCommand() {
		return excludeCommand;
	}

	public void setExcludeCommand(String excludeCommand) {
		this.excludeCommand = excludeCommand;
	}

	public String getIncluedCommand() {
		return incluedCommand;
	}

	public void setIncluedCommand(String incluedCommand) {
		this.incluedCommand = incluedCommand;
	}
}
