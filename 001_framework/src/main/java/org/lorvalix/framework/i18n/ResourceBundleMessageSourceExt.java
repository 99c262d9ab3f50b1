/*
 * Extends Spring's ResourceBundleMessageSource with caches for bundles and for whole key-value
 * tables, and with a server locale read from preferences. setBasenames scans the messages
 * directory under the classpath root and, when it finds properties files, uses their
 * locale-stripped relative paths as basenames instead of the configured ones. getResourceBundle
 * feeds Spring's message lookup from cachedResourceBundles, while getResources and getKeyValues
 * build sorted key-value maps from the same bundles. The LOCALE field, refreshed by getLocale, is
 * the default whenever no locale is given.
 */
package org.lorvalix.framework.i18n;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.lorvalix.framework.util.Constant;
import org.lorvalix.framework.util.PreferencesLoadUtil;
import org.lorvalix.framework.util.SpringContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * 增加国际化资源缓存
 */
public class ResourceBundleMessageSourceExt extends ResourceBundleMessageSource {

	/**
	 * Maps basename to locale to bundle; all access goes through cachedResourceBundles, which
	 * synchronizes on this map.
	 */
	private final Map<String, Map<Locale, ResourceBundle>> cachedResourceBundles = new HashMap<String, Map<Locale, ResourceBundle>>();

	/**
	 * Holds the final basenames that getResources iterates.
	 */
	private Set<String> baseNames = new HashSet<String>();

	public final static String WHOLE = "whole";

	/**
	 * Shared by getResources keys ("whole" plus locale) and getKeyValues keys (basename plus
	 * locale); nothing here removes entries.
	 */
	private Map<String, Map<String, String>> cachedData = new ConcurrentHashMap<String, Map<String, String>>();

	public static final String LANGUAGE_TYPE = "serverLocale";// 获取locale属性的key
	// 资源存放位置
	private final String RESOURCE_PACKAGE = "messages";
	private Locale LOCALE = new Locale("zh", "CN");
	/**
	 * Length of the classpath root path, set in setBasenames and used to make scanned directories
	 * relative to the root.
	 */
	private int resourceIndex = 0;
	private Set<String> packageName = new HashSet<String>();

	/**
	 * 递归遍历项目中/WEB-INF/classes/messages下多语文件信息
	 * 
	 * @param dirPath
	 */
	public void resPackage(String dirPath) {
		File file = new File(dirPath);
		if (file == null || file.listFiles() == null) {
			return;
		}
		for (File f : file.listFiles()) {
			if (f.isDirectory()) {
				resPackage(f.getPath());
			} else {
				String filename = f.getName();
				// "app_en_US.properties" and "app.properties" both give "app", and the Set merges
				// them. Only the locale is cut: "my_app_zh_CN.properties" gives "my_app".
				if (filename.contains("_")) {
					filename = filename.substring(0, filename.lastIndexOf(".")).replaceFirst("_[a-z]{2}(_[A-Z]{2})?$", "");
				} else {
					filename = filename.substring(0, filename.lastIndexOf("."));
				}
				// With root "/app/classes/" (length 13) and dirPath "/app/classes/messages/sub",
				// this gives "messages/sub/app"; backslashes from Windows paths are then turned
				// into slashes.
				String dir = dirPath.substring(resourceIndex) + "/" + filename;
				packageName.add(dir.replaceAll("\\\\", "/"));
			}
		}
	}

	/**
	 * 构造组合资源文件夹信息
	 */
	@Override
	public void setBasenames(String... basenames) {
		// Called first so that LOCALE reflects the preferences before any lookup.
		getLocale();
		// 获取配置文件的根路径
		String filePath = null;
		if (this.getClass().getClassLoader().getResource("/") != null) {
			try {
				filePath = this.getClass().getClassLoader().getResource("/")
						.toURI().getPath();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		if (filePath != null) {
			// On Windows the URI path looks like "/C:/app/classes/", and the leading slash is
			// dropped so that it matches File paths.
			if (Constant.OS.equals("windows") && filePath.startsWith("/")) {
				filePath = filePath.substring(1);
			}
			resourceIndex = filePath.length();
			String messagesPath = filePath + RESOURCE_PACKAGE;
			resPackage(messagesPath);
			if (!packageName.isEmpty()) {
				// Scanned names replace the configured ones; if none are found, the configured
				// basenames stay in effect.
				basenames = packageName.toArray(new String[packageName.size()]);
				super.setBasenames(basenames);
			}
		}
		CollectionUtils.addAll(this.baseNames, basenames);
		super.setBasenames(basenames);
	}

	protected ResourceBundle getResourceBundle(String basename, Locale locale) {
		try {
			// When no bean named localeResolver can be fetched, the requested locale is replaced
			// by the preference locale.
			SpringContextHolder.getBean("localeResolver");
		} catch (Exception e) {
			locale = getLocale();
		}
		return this.cachedResourceBundles(basename, locale);
	}

	private Locale getLocale() {
		PreferencesLoadUtil pfUtil = new PreferencesLoadUtil();
		Map<String, String> map = pfUtil.getPreferences();
		if (map != null && map.size() > 0) {
			if (map.get(LANGUAGE_TYPE) != null
					&& !"".equals(map.get(LANGUAGE_TYPE))) {
				String langType = map.get(LANGUAGE_TYPE);
				// langType与当前LOCALE相同时无需改变
				if(langType.equals(
						LOCALE.toString())) {
					return LOCALE;
				}
				// 含"_"时拆分为语言和国家
				else if(langType.contains("_")){
					String[] lang_country = langType.split("_");
					// For example "en_US" gives Locale("en", "US"); any part after a second
					// underscore is ignored.
					LOCALE = new Locale(lang_country[0],lang_country[1]);
				} else {
					LOCALE = new Locale(langType);
					logger.warn("The value of 'serverLocale' in root.prefs is not correct--The value should contain both Language and country,such as zh_CN.");
				}
			}
		}
		return LOCALE;
	}

	/**
	 * 按basename和locale缓存资源包
	 * 
	 * @param basename
	 * @param locale
	 * @return
	 */
	private ResourceBundle cachedResourceBundles(String basename, Locale locale) {
		synchronized (cachedResourceBundles) {
			Map<Locale, ResourceBundle> localeMap = cachedResourceBundles
					.get(basename);
			if (localeMap != null) {
				ResourceBundle bundle = localeMap.get(locale);
				if (bundle != null) {
					return bundle;
				}
			}
			try {
				ResourceBundle bundle = doGetBundle(basename, locale);
				if (localeMap == null) {
					localeMap = new HashMap<Locale, ResourceBundle>();
					this.cachedResourceBundles.put(basename, localeMap);
				}
				localeMap.put(locale, bundle);
				return bundle;
			} catch (MissingResourceException ex) {
				if (logger.isWarnEnabled()) {
					logger.warn("ResourceBundle [" + basename
							+ "] not found for MessageSource: "
							+ ex.getMessage());
				}
				// A missing bundle returns null without being cached, so it is looked up again on
				// the next request.
				return null;
			}
		}
	}

	public String getLocaleMessage(String code) {
		// Uses LOCALE as last set by getLocale rather than any caller locale; Spring's lookup
		// reaches getResourceBundle for the basenames in turn.
		return resolveCodeWithoutArguments(code, LOCALE);
	}

	/**
	 * 返回国际化缓存key-value
	 */
	public Map<String, Object> getResources(Locale locale) {
		// The cache is keyed by locale: "whole"+"zh_CN" is "wholezh_CN".
		String cacheKey = WHOLE + LOCALE;
		if (locale != null) {
			cacheKey = WHOLE + locale;
		} else {
			locale = LOCALE;
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("locale", locale);
		if (cachedData.containsKey(cacheKey)) {
			result.put("resources", cachedData.get(cacheKey));
			return result;
		}
		TreeMap<String, String> treeMap = new TreeMap<String, String>();
		for (String baseName : baseNames) {
			// When two basenames share a key, the one iterated later wins, and HashSet order
			// decides which one that is.
			treeMap.putAll(getKeyValues(baseName, locale));
		}
		// The cached map is the same TreeMap that is returned, so every caller shares one
		// instance.
		cachedData.put(cacheKey, treeMap);
		result.put("resources", treeMap);
		return result;
	}

	/**
	 * 返回指定资源,按照key值进行排序
	 * 
	 * @param basename
	 * @param locale
	 * @return
	 */
	public Map<String, String> getKeyValues(String basename, Locale locale) {
		// Key example: "messages/app" + "zh_CN". This shares cachedData with the keys built in
		// getResources.
		String cacheKey = basename + locale;
		if (cachedData.containsKey(cacheKey)) {
			return cachedData.get(cacheKey);
		}
		TreeMap<String, String> treeMap = new TreeMap<String, String>();
		ResourceBundle bundle = this.cachedResourceBundles(basename, locale);
		if (bundle == null) {
			// A missing bundle yields an empty map that is not cached.
			return treeMap;
		}
		// keySet includes keys from parent bundles, so a locale-specific file also supplies the
		// keys of its base file.
		Set<String> keys = bundle.keySet();
		String key;
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			key = it.next();
			treeMap.put(key, bundle.getString(key));
		}
		cachedData.put(cacheKey, treeMap);
		return treeMap;
	}

}
