package org.quademex.command;

/**
 * Finds a bean by a name built from a format, such as "user.%sAction".
 */
public interface ConventionBeanLocator {

	/**
	 * @return the bean, or null when there is no such bean
	 */
	Object getBean(String name);

	void setBeanNameFormat(String beanNameFormat);
}
