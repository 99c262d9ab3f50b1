/*
 * Derives Field definitions from a class's readable bean properties through Spring's BeanUtils. It
 * keeps them in a static map, so each pair of class and mapping flag is introspected once.
 * getFieldMap is synchronized, guarding the shared cache. Callers get the cached map instance
 * itself, so the same map comes back on every later call.
 */
package org.lorvalix.next.model;

import java.beans.PropertyDescriptor;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * 按类缓存由bean属性得到的字段定义
 */
public class FieldCache {

	private static final Map<String, Map<String, Field>> cache = new HashMap<String, Map<String, Field>>();

	/**
	 * 属性名到字段，class属性除外；mapping为true时字段的mapping为属性名
	 */
	public static synchronized Map<String, Field> getFieldMap(Class<?> clazz, boolean mapping) {
		// The key appends the flag to the class name. For example, AdapterTagsTest$Goods with true
		// ends in "Goodstrue", so the two flag values are cached separately.
		String key = clazz.getName() + mapping;
		Map<String, Field> fieldMap = cache.get(key);
		if (fieldMap == null) {
			fieldMap = new HashMap<String, Field>();
			for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(clazz)) {
				// Write-only properties are skipped, and so is the class property that comes from
				// getClass.
				if (pd.getReadMethod() == null || "class".equals(pd.getName())) {
					continue;
				}
				Field field = new Field();
				field.setName(pd.getName());
				field.setType(getType(pd.getPropertyType()));
				if (mapping) {
					field.setMapping(pd.getName());
				}
				fieldMap.put(pd.getName(), field);
			}
			cache.put(key, fieldMap);
		}
		return fieldMap;
	}

	// 由java类型得到字段类型
	private static String getType(Class<?> type) {
		// Integral types are tested first. Their boxed forms are Numbers and would otherwise fall
		// into float.
		if (type == int.class || type == long.class || type == short.class || type == byte.class
				|| type == Integer.class || type == Long.class || type == Short.class || type == Byte.class) {
			return "int";
		}
		// Any other Number, such as BigDecimal, maps to float.
		if (type == float.class || type == double.class || Number.class.isAssignableFrom(type)) {
			return "float";
		}
		if (type == boolean.class || type == Boolean.class) {
			return "boolean";
		}
		if (Date.class.isAssignableFrom(type)) {
			return "date";
		}
		// Everything else, including char, enums and collections, becomes string.
		return "string";
	}
}
