package org.quademex.command.spring;

import org.quademex.command.ConventionBeanLocator;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Finds beans in the Spring context. CommandExecutor makes its own instance by name, so the
 * context that Spring sets on the instance declared as a bean is shared by all of them.
 */
public class SpringConventionBeanLocator implements ConventionBeanLocator, ApplicationContextAware {

    private static ApplicationContext applicationContext;

    private String beanNameFormat = "%s";

    @Override
    public Object getBean(String name) {
        String beanName = String.format(beanNameFormat, name);
        ApplicationContext context = applicationContext;
        return context != null && context.containsBean(beanName) ? context.getBean(beanName) : null;
    }

    @Override
    public void setBeanNameFormat(String beanNameFormat) {
        this.beanNameFormat = beanNameFormat;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }
}
