/*
 * Serves i18n messages merged from several properties files and repairs their encoding. On
 * refresh, refreshProperties picks a language from the preferences map, finds every file named
 * filename*_<lang>.properties, loads each through the parent class and merges them under the
 * newest timestamp. Resolved messages and patterns pass through decodeString, which re-decodes the
 * text as GBK and caches the result per raw string.
 */
package org.lorvalix.framework.i18n;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.lorvalix.framework.util.PreferencesLoadUtil;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * <p>
 * <b>ResourceBundleMessageSourceExt</b>
 * 说明：1、重写ReloadableResourceBundleMessageSource,使多个国际化配置文件可以合并为一个
 * 缓存配置信息；2、加入了文件的重新加载机制，方便修改国际化配置文件后，直接生效，无需重启服务
 * </p>
 */

public class ResourceBundleMessageSourceExt extends
		ReloadableResourceBundleMessageSource {
	private static final String PROPERTIES_SUFFIX = ".properties";
	private ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
	private static final String ENCODING = "GBK";
	/**
	 * Maps each raw message to its decoded text; shared across threads and never cleared in this
	 * class.
	 */
	Map<String, String> encodingCache = new ConcurrentHashMap<String, String>(20);

	@Override
	protected String resolveCodeWithoutArguments(String code, Locale locale) {
		String message = super.resolveCodeWithoutArguments(code, locale);
		return decodeString(message, ENCODING);
	}

	@Override
	protected MessageFormat createMessageFormat(String msg, Locale locale) {
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder(
					"Creating MessageFormat for pattern [").append(msg)
					.append("] and locale '").append(locale).append("'")
					.toString());
		}
		msg = decodeString(msg, ENCODING);
		return new MessageFormat((msg != null ? msg : ""), locale);
	}

	private String decodeString(String message, String encode) {
		if (message == null) {
			return null;
		}
		String encodMessage = encodingCache.get(message);
		if (encodMessage == null) {
			try {
				// Properties loading maps each byte to one ISO-8859-1 char, so getBytes restores
				// the file bytes, which are then read as GBK. If GBK is unsupported, null is
				// returned and nothing is cached.
				encodMessage = new String(message.getBytes("ISO8859-1"),
						encode);
				encodingCache.put(message, encodMessage);
			} catch (UnsupportedEncodingException e) {
				logger.error("国际化处理转码失败，错误：", e);
			}
		}
		return encodMessage;
	}

	@Override
	protected PropertiesHolder refreshProperties(String filename,
			PropertiesHolder propHolder) {

		// Defaults to zh_CN unless the preferences map holds a non-empty langType.
		String langType = "zh_CN";
		Map<String, String> map = new PreferencesLoadUtil()
				.getPreferences();
		
		if (map != null && map.size() > 0
				&& map.get("langType") != null
				&& !"".equals(map.get("langType"))) {
			langType = map.get("langType");
		} 
		

		long lastModified = -1;
		Properties properties = new Properties();
		try {
			// E.g. filename classpath:i18n/msg with langType en_US gives
			// classpath:i18n/msg*_en_US.properties; when nothing matches, the zh_CN files are used
			// instead.
			Resource[] resources = resolver.getResources(filename + "*_"
					+ langType + PROPERTIES_SUFFIX);

			if (resources == null || resources.length == 0) {
				resources = resolver.getResources(filename + "*_zh_CN"
						+ PROPERTIES_SUFFIX);
			}

			for (Resource resource : resources) {

				// The parent appends .properties itself, so it is stripped here; with putAll a key
				// in a later file overrides the same key from an earlier one.
				String sourcePath = resource.getURI().toString().replace(	PROPERTIES_SUFFIX, "");

				PropertiesHolder holder = super.refreshProperties(sourcePath,
						propHolder);
				properties.putAll(holder.getProperties());

				if (lastModified < resource.lastModified()) {
					lastModified = resource.lastModified();
				}
			}
		} catch (IOException e) {
			logger.error("读取国际化配置文件失败，异常：", e);
		}
		return new PropertiesHolder(properties, lastModified);
	}
}
