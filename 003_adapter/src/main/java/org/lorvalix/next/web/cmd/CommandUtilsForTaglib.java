/*
 * Runs a command class named by a tag through reflection and turns its row list into JSON for a
 * page script. The command is created with its no-argument constructor, and its method taking a
 * ParameterSet is invoked. The returned List is then wrapped together with its size. Any failure
 * is logged and returned as a JSON object holding an error message instead of being thrown.
 */
package org.lorvalix.next.web.cmd;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.next.data.ParameterSet;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 供标签调用命令，取得json数据
 */
public class CommandUtilsForTaglib {
	private static final Log logger = LogFactory.getLog(CommandUtilsForTaglib.class);

	/**
	 * 新建cmd类的实例，以参数集调用其method方法（缺省为execute），返回{"rows":[...],"total":n}；出错时返回含error的json
	 */
	public static String getJsonData(String cmd, String method, ParameterSet params, HttpServletRequest request,
			HttpServletResponse response, ServletContext context) {
		// A null or empty class name yields an empty string, not JSON.
		if (cmd == null || "".equals(cmd)) {
			return "";
		}
		ObjectMapper mapper = new ObjectMapper();
		try {
			// A new instance is made on every call, and the class needs an accessible no-argument
			// constructor.
			Object command = Class.forName(cmd).newInstance();
			// The method must be public, take exactly one ParameterSet and return a List. A
			// non-List result fails the cast and ends in the error branch.
			List<?> rows = (List<?>) command.getClass()
					.getMethod(method == null || "".equals(method) ? "execute" : method, ParameterSet.class)
					.invoke(command, params);
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("rows", rows);
			// A null result throws here and goes to the error branch. For a list, one row gives
			// total 1.
			data.put("total", rows.size());
			return mapper.writeValueAsString(data);
		} catch (Exception e) {
			// Unwraps InvocationTargetException so the log and the message show what the command
			// itself threw, such as "no goods" from GoodsCommand.broken.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			logger.error("execute " + cmd + " error:", cause);
			return mapper.createObjectNode().put("error", cause.getMessage()).toString();
		}
	}
}
