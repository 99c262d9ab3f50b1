/*
 * Keeps the application context Spring passes to this bean in a static field, so any class can
 * look beans up by name through getBean.
 */
package org.lorvalix.framework.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有Spring上下文，供非Spring管理的类取得bean
 */
public class SpringContextHolder implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	public void setApplicationContext(ApplicationContext applicationContext) {
		SpringContextHolder.applicationContext = applicationContext;
	}

	// 名称不存在时抛出NoSuchBeanDefinitionException
	public static Object getBean(String name) {
		// Before Spring sets the context, this throws NullPointerException.
		return applicationContext.getBean(name);
	}
}
