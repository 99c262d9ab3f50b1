package org.lorvalix.framework.util;

/**
 * 常量
 */
public class Constant {

	// 操作系统，Windows下为"windows"
	public static final String OS = System.getProperty("os.name").toLowerCase().startsWith("windows") ? "windows" : "unix";
}
