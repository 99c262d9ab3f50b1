/*
 * A HashMap from parameter names to values, passed to commands.
 */
package org.lorvalix.next.data;

import java.util.HashMap;

/**
 * 参数集：参数名到参数值
 */
public class ParameterSet extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
