/*
 * Builds JavaScript object-literal text from Java values. The map form writes key:value pairs. The
 * field form turns each Field into such a map and wraps each result in braces inside an array.
 */
package org.lorvalix.next.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 生成配置脚本
 */
public class ConfigUtil {

	/**
	 * key:value对，以逗号连接，不带大括号；字符串加单引号并转义，数字和布尔值原样，null值略去
	 */
	public static String toJavaScript(Map<?, ?> cfg) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<? extends Map.Entry<?, ?>> it = cfg.entrySet().iterator(); it.hasNext();) {
			Map.Entry<?, ?> entry = it.next();
			Object value = entry.getValue();
			// Null entries are skipped entirely, so a field with only name and type yields just
			// those two pairs.
			if (value == null) {
				continue;
			}
			// The comma goes before every pair except the first one written, so skipped nulls
			// leave no stray comma.
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(entry.getKey()).append(":");
			if (value instanceof Number || value instanceof Boolean) {
				sb.append(value);
			} else {
				// Backslashes are escaped before quotes, so the backslash added for a quote is not
				// doubled. For example, O'B\ becomes 'O\'B\\'. Keys are written unquoted.
				sb.append("'").append(value.toString().replace("\\", "\\\\").replace("'", "\\'")).append("'");
			}
		}
		return sb.toString();
	}

	/**
	 * 字段数组，如[{name:'a',type:'string'}]
	 */
	public static String toJavaScript(Collection<Field> fields) {
		StringBuilder sb = new StringBuilder("[");
		for (Field field : fields) {
			// A length above 1 means something already follows the opening bracket.
			if (sb.length() > 1) {
				sb.append(",");
			}
			// LinkedHashMap keeps this put order in the output: name, type, dateFormat, and so on.
			Map<String, String> cfg = new LinkedHashMap<String, String>();
			cfg.put("name", field.getName());
			cfg.put("type", field.getType());
			cfg.put("dateFormat", field.getDateFormat());
			cfg.put("defaultValue", field.getDefaultValue());
			cfg.put("mapping", field.getMapping());
			cfg.put("sortDir", field.getSortDir());
			cfg.put("rule", field.getRule());
			sb.append("{").append(toJavaScript(cfg)).append("}");
		}
		return sb.append("]").toString();
	}
}
