/*
 * Reads root.prefs from the class path root into a new map of strings on every call, so a changed
 * file takes effect on the next call.
 */
package org.lorvalix.framework.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 读取类路径根下的root.prefs配置文件，每次调用都重新读取
 */
public class PreferencesLoadUtil {
	private static final Log logger = LogFactory.getLog(PreferencesLoadUtil.class);

	// 配置文件名
	private static final String PREFS_FILE = "root.prefs";

	public Map<String, String> getPreferences() {
		Map<String, String> map = new HashMap<String, String>();
		InputStream is = PreferencesLoadUtil.class.getClassLoader().getResourceAsStream(PREFS_FILE);
		// A missing file gives an empty map, not an error.
		if (is == null) {
			return map;
		}
		try {
			Properties props = new Properties();
			props.load(is);
			for (String key : props.stringPropertyNames()) {
				map.put(key, props.getProperty(key));
			}
		} catch (IOException e) {
			// Keys are copied only after load returns, so a read failure leaves the map empty.
			logger.error("load error:" + e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return map;
	}
}
