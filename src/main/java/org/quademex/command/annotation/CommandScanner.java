/*
 * Reads service interfaces carrying a Service annotation and registers their annotated methods
 * with the MessageDispatcher singleton. The annotation value is the namespace. The CommandExecutor
 * bean of that same name is fetched and given the namespace if it has none. A CommandConfig is
 * built for each valid Command method, and then the executor and configs are registered together.
 * initialize needs the locator and services set first, and setService can supply the services as
 * class names.
 */
package org.quademex.command.annotation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.quademex.command.CommandConfig;
import org.quademex.command.CommandExecutor;
import org.quademex.command.ConventionBeanLocator;
import org.quademex.command.MessageDispatcher;
import org.quademex.command.Request;
import org.quademex.command.Response;
import org.quademex.core.util.ClassUtils;
import org.quademex.core.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * command配置扫描，将service里面的命令自动注册到MessageDispatcher
 * 
 */
public class CommandScanner {

	private static final Logger logger = LoggerFactory.getLogger(CommandScanner.class);

	private ConventionBeanLocator conventionBeanLocator;
	/** 所有命令服务接口 */
	private List<Class> services;

	/**
	 * A null service list means nothing is scanned.
	 */
	public void initialize() {
		if (services == null) {
			return;
		}

		for (Class type : services) {
			scan(type);
		}
		
		
	}

	/**
	 * 自动配置服务接口
	 */
	public void scan(Class serviceInteface) {
		logger.info("begin to scan command service, {}", serviceInteface);
		// 解析Service配置
		Service service = (Service) serviceInteface.getAnnotation(Service.class);
		if (service == null) {
			logger.warn("not a service interface, {}", serviceInteface);
			return;
		}
		// 获取处理器
		String namespace = service.value();
		// The executor bean is named by the namespace itself, matching the lookup
		// MessageDispatcher does.
		CommandExecutor exec = (CommandExecutor) conventionBeanLocator.getBean(namespace);
		if (exec == null) {
			logger.warn("service config failed, executor not found, {}", serviceInteface);
			return;
		}
		// An existing namespace is kept; setting one also sets the executor's action bean name
		// format.
		if (StringUtils.isEmpty(exec.getNamespace())) {
			exec.setNamespace(namespace);
		}

		// getMethods includes inherited public methods, so annotated methods of parent interfaces
		// are registered too.
		Method[] array = serviceInteface.getMethods();
		List<CommandConfig> list = new ArrayList<CommandConfig>(array.length);

		// 解析命令配置
		for (Method m : array) {
			Command command = m.getAnnotation(Command.class);
			if (command == null) {
				continue;
			}

			int cmd = command.value();
			String method = m.getName();

			Class[] paramsTypes = m.getParameterTypes();
			// A method qualifies only with exactly one parameter that is a Request and a return
			// type that is a Response; anything else is logged and skipped.
			Class requestType = paramsTypes.length == 1 ? paramsTypes[0] : null;
			Class responseType = m.getReturnType();
			if (requestType == null || !Request.class.isAssignableFrom(requestType) || !Response.class.isAssignableFrom(responseType)) {
				logger.warn("invalid command method {} in service {}", method, serviceInteface);
				continue;
			}

			CommandConfig cfg = new CommandConfig(namespace, method, cmd, requestType, responseType);
			list.add(cfg);

			logger.info("found command: {}", cfg);
		}
		// 将命令注册到MessageDispatcher
		MessageDispatcher dispatcher = MessageDispatcher.getInstance();
		// The executor is registered even when no valid command was found; configs are keyed by
		// code, so a code reused by another service replaces the earlier one.
		dispatcher.addCommandExecutor(namespace, exec);
		dispatcher.addCommands(list);

		logger.info("auto config command service success, {}", serviceInteface);
	}

	public void setService(String service) {
		// Names that cannot be resolved to classes are logged and dropped, and the rest are kept.
		List<String> list = StringUtils.toList(service);
		List<Class> classes = new ArrayList<Class>(list.size());
		for (String type : list) {
			try {
				Class clazz = ClassUtils.findClass(type);
				classes.add(clazz);
			} catch (Exception e) {
				logger.warn("unknown class, [{}]", type);
			}
		}
		setServices(classes);
	}

	public void setServices(List<Class> services) {
		this.services = services;
	}

	public void setConventionBeanLocator(ConventionBeanLocator conventionBeanLocator) {
		this.conventionBeanLocator = conventionBeanLocator;
	}

}
