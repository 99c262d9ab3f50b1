/*
 * Serves enumerations over HTTP as nested maps read from properties files under the enums
 * directory of the classpath root, kept in static maps keyed by the server language taken from
 * preferences. Each getEnumItems call first runs checkLoaded, which loads only when the current
 * language has no entries yet. loadEnumFile walks the directory tree and hands each file whose
 * name matches caculateName to load. load parses lines of the form name=value:label,value:label
 * into an ordered value-to-label map plus parallel value and label lists, merged into the
 * per-language maps.
 */
package org.lorvalix.framework.api.enums;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.framework.api.IEnum;
import org.lorvalix.framework.i18n.MessageSourceExt;
import org.lorvalix.framework.util.PreferencesLoadUtil;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * IEnum的默认实现类。通过读取/classes/enums/下面名称含.enums.（或.enums_语言.）的文件
 * 文件中枚举项的格式为 枚举项名=值:标签,值:标签 资源文件的内容中有逗号分割资源，最后一个没有逗号
 */
@Controller
@RequestMapping("/enums/DefaultEnumImpl")
public class DefaultEnumImpl implements IEnum {
	private static final Log logger = LogFactory.getLog(DefaultEnumImpl.class);

	// 枚举项容器
	private static Map<String, Object> globeEnumsHash = new HashMap<String, Object>();
	// 枚举值容器
	private static Map<String, Map> globeValuesHash = new HashMap<String, Map>();
	// 枚举文本容器
	private static Map<String, Map> globeTextsHash = new HashMap<String, Map>();

	private String LANGUAGE_TYPE = "serverLocale"; // 获取locale属性的key
	private String locale = "zh_CN";
	// 编码格式
	private String _charset = "UTF-8";
	// 枚举项文件存放位置
	private String location = "enums";

	// 根据枚举项名获取枚举项
	@Override
	@RequestMapping(value = "/getEnumItem")
	@ResponseBody
	public Map<String, Object> getEnumItem(@RequestParam(value="enumName", required=false) String enumName) {
		Map enums = getEnumItems();
		// Returns the value-to-label map for one enum name, or null when the name is unknown or
		// nothing is loaded for the language.
		return enums == null ? null : (Map) enums.get(enumName);
	}

	// 获取全部枚举项
	@Override
	@RequestMapping(value = "/getEnumItems")
	@ResponseBody
	public synchronized Map<String, Object> getEnumItems() {
		// Loads on demand; because the method is synchronized, concurrent first calls on the same
		// instance do not load twice.
		checkLoaded();
		return (Map) globeEnumsHash.get(getLangueType());
	}

	// 检查是否已经装入枚举内容了
	private void checkLoaded() {
		Map enumsHashTmp = (Map) globeEnumsHash.get(getLangueType());
		// An empty map counts as not loaded, so a directory with no matching files is scanned
		// again on every call.
		if (enumsHashTmp == null || enumsHashTmp.size() == 0) {
			// The root URL string starts with "file:", whose five characters are dropped to leave
			// a file-system path, and location is appended directly after the root's trailing
			// slash.
			String path = getClass().getResource("/").toString().trim()
					.substring(5)
					+ location;
			File file = new File(path);
			loadEnumFile(file);
		}
	}

	// 循环读取枚举目录下所有的枚举文件
	private void loadEnumFile(File file) {
		File[] sub = file.listFiles();
		InputStream is = null;
		// listFiles returns null when the path is not a readable directory, and then nothing is
		// loaded.
		if (sub == null) {
			return;
		}
		try {
			for (int i = 0; i < sub.length; i++) {
				String language = caculateName();
				String langType = getLangueType();
				// Matching is a substring test: with the default language the suffix is ".enums.",
				// so "order.enums.properties" loads but "order.enums_en_US.properties" does not.
				if (sub[i].isFile()
						&& sub[i].getName().indexOf(language) > -1) {
					if (logger.isDebugEnabled())
						logger.debug(MessageSourceExt.getLocaleMessage(
								"framework.api.001", "加载枚举文件", new Object[] { " " })
								+ sub[i].getName()
								+ MessageSourceExt.getLocaleMessage(
										"framework.api.002", "开始...",
										new Object[] { " " }));
					is = new FileInputStream(sub[i]);
					load(is, _charset, langType);
					is.close();
					if (logger.isDebugEnabled())
						logger.debug(MessageSourceExt.getLocaleMessage(
								"framework.api.001", "加载枚举文件", new Object[] { " " })
								+ sub[i].getName()
								+ MessageSourceExt.getLocaleMessage(
										"framework.api.003", "完成",
										new Object[] { " " }));
				} else if (sub[i].isDirectory()) {
					// Subdirectories are scanned with the same file-name filter.
					this.loadEnumFile(sub[i]);
				}
			}
		} catch (IOException e) {
			// The catch sits outside the loop, so an I/O failure on one file also skips the
			// remaining entries of this directory.
			logger.error("load error:" + e);

		}
	}

	// 装入资源文件
	@SuppressWarnings("unchecked")
	private void load(InputStream input, String charset, String langType) {
		Enumeration keys;
		// Existing per-language maps are reused so that each file adds to what earlier files
		// stored.
		Map enumsHash = globeEnumsHash.containsKey(langType) ? (Map) globeEnumsHash.get(langType) : new HashMap();
		Map valuesHash = globeValuesHash.containsKey(langType) ? globeValuesHash.get(langType) : new HashMap();
		Map textsHash = globeTextsHash.containsKey(langType) ? globeTextsHash.get(langType) : new HashMap();
		try {
			Properties props = new Properties();
			props.load(input);
			keys = props.keys();
			while (keys.hasMoreElements()) {
				String enumName = (String) keys.nextElement();
				String valstring = props.getProperty(enumName);
				// Properties.load(InputStream) decodes bytes as ISO-8859-1, so turning the text
				// back into those bytes and decoding with charset recovers the file's UTF-8
				// characters.
				valstring = new String(valstring.getBytes("ISO8859-1"), charset);

				Map enumsHashTmp = (Map) globeEnumsHash.get(getLangueType());
				// A name already stored for the language is skipped with a warning, so the file
				// read first keeps it.
				if (enumsHashTmp != null && enumsHashTmp.containsKey(enumName)) {
					logger.warn(MessageSourceExt.getLocaleMessage(
							"framework.api.004", "重复的枚举类型", new Object[] { " " })
							+ enumName);
					continue;
				}

				// LinkedHashMap keeps the values in the order they appear in the file.
				HashMap nenum = new LinkedHashMap(5);
				List values = new ArrayList(5);
				List texts = new ArrayList(5);

				StringTokenizer st = new StringTokenizer(valstring, ",");
				while (st.hasMoreTokens()) {
					String string = st.nextToken();
					int pos = string.indexOf(":");
					// Only the first colon splits, and tokens with no colon or a leading colon are
					// dropped: "1:Yes,2:No:maybe,x" gives {1=Yes, 2=No:maybe}, values [1, 2],
					// texts [Yes, No:maybe].
					if (pos > 0) {
						String val = string.substring(0, pos);
						String text = string.substring(pos + 1);
						nenum.put(val, text);
						values.add(val);
						texts.add(text);
					}
				}

				enumsHash.put(enumName, nenum);
				valuesHash.put(enumName, values);
				textsHash.put(enumName, texts);

			}
			// Each file's enums join those of the files read before it for the language.
			globeEnumsHash.put(langType, enumsHash);
			globeValuesHash.put(langType, valuesHash);
			globeTextsHash.put(langType, textsHash);
		} catch (Exception e) {
			// A failure while parsing is logged and the remaining keys of that file are not read.
			logger.error("load error:" + e);
		}
	}

	// 获取语言类型
	public String getLangueType() {
		PreferencesLoadUtil pfUtil = new PreferencesLoadUtil();
		// Preferences are read anew on every call and the result stored in locale; a missing key
		// yields null, which then serves as the language key.
		locale = pfUtil.getPreferences()
				.get(LANGUAGE_TYPE);
		return locale;
	}

	// 计算枚举项文件名的命名
	private String caculateName() {
		String language = getLangueType();
		// An unset language or zh_CN maps to the plain suffix ".enums."; any other, such as en_US,
		// maps to ".enums_en_US.".
		if (language == null || language.length() == 0
				|| language.equalsIgnoreCase("zh_CN")) {
			return ".enums" + '.';
		}
		StringBuffer temp = new StringBuffer(".enums_");
		temp.append(language);
		temp.append('.');
		return temp.toString();
	}

}
