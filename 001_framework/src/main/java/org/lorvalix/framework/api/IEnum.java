package org.lorvalix.framework.api;

import java.util.Map;

/**
 * 枚举接口
 */
public interface IEnum {

	// 根据枚举项名获取枚举项
	public Map<String, Object> getEnumItem(String enumName);

	// 获取全部枚举项
	public Map<String, Object> getEnumItems();
}
