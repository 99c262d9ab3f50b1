/*
 * Wraps one object in Spring's BeanWrapperImpl for bean property access.
 */
package org.lorvalix.next.core;

import org.springframework.beans.BeanWrapperImpl;

/**
 * 访问bean属性，即Spring的BeanWrapperImpl
 */
public class BeanWrapper extends BeanWrapperImpl {

	public BeanWrapper(Object object) {
		super(object);
	}
}
