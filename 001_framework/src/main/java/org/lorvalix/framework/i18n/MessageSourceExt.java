/*
 * Exposes the Spring bean named messageSource through static helpers and two HTTP endpoints, one
 * returning all messages for a locale and the other a single message by code. The bean is fetched
 * when the class is initialized, so the Spring context must already hold it by then. The helpers
 * that take a default text replace apostrophes with &rsquo;, and the form with arguments then
 * fills MessageFormat placeholders.
 */
package org.lorvalix.framework.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.framework.util.SpringContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 国际化消息资源的访问入口
 */
@Controller
@RequestMapping("/i18n/resources")
public class MessageSourceExt {
	private static Log logger = LogFactory.getLog(MessageSourceExt.class);
	static ResourceBundleMessageSourceExt messageSource = (ResourceBundleMessageSourceExt) SpringContextHolder
			.getBean("messageSource");

	@RequestMapping
	@ResponseBody
	public static Map<String, Object> resources(@RequestParam(value = "locale", required = false) String locale) {
		Locale clientLocale = null;
		// Only a value containing an underscore is parsed: "en_US" becomes Locale("en", "US"),
		// while "en" or an empty value leaves null so the server locale is used.
		if (locale != null && !"".equals(locale) && locale.indexOf("_") != -1) {
			String[] tmp = locale.split("_");
			clientLocale = new Locale(tmp[0], tmp[1]);
		}
		return messageSource.getResources(clientLocale);
	}

	/**
	 * The .+ pattern keeps dotted codes such as framework.api.001 whole instead of cutting them at
	 * the last dot.
	 */
	@RequestMapping(value = "{code:.+}")
	@ResponseBody
	public static String getLocaleMessage(@PathVariable String code) {
		return messageSource.getLocaleMessage(code);
	}

	/**
	 * 输出指定区域国际化信息
	 * 
	 * @param code
	 *            key
	 * @param defaultMsg
	 *            未找到资源时使用的默认信息
	 */
	public static String getLocaleMessage(String code, String defaultMsg) {
		String msg = messageSource.getLocaleMessage(code);
		// An empty message counts as missing, so the default text is used.
		if (msg == null || "".equals(msg)) {
			return defaultMsg.replaceAll("'", "&rsquo;");
		}
		return msg.replaceAll("'", "&rsquo;");
	}

	/**
	 * 输出指定区域国际化信息
	 * 
	 * @param code
	 *            key
	 * @param defaultMsg
	 *            未找到资源时使用的默认信息
	 * @param args
	 *            messageformat类中的参数
	 */
	public static String getLocaleMessage(String code, String defaultMsg, Object[] args) {
		String msg = getLocaleMessage(code, defaultMsg);
		try {
			// Placeholders such as {0} are filled from args in order; text without placeholders
			// comes back unchanged.
			return MessageFormat.format(msg, args);
		} catch (Throwable e) {
			// When MessageFormat rejects the pattern, the failure is logged at debug level and the
			// unformatted message is returned.
			logger.debug("Failed to get message with arguments!");
		}
		return msg;
	}
}
