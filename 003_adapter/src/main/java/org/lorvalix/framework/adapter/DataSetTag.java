/*
 * Turns one dataset tag into client-side script for an L5.Dataset and hands that script to the
 * enclosing DataSetsTag. doStartTag copies the tag attributes into baseCfg. The buffered body then
 * lets nested record and parameter tags fill allFields and baseParams. doEndTag builds the
 * constructor call and the baseParams assignments, and with autoLoad it also fetches data on the
 * server, stored under the id plus _jsondata. Per-use state is cleared at the end so a reused
 * handler starts empty.
 */
package org.lorvalix.framework.adapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.lorvalix.next.core.BeanWrapper;
import org.lorvalix.next.data.ParameterSet;
import org.lorvalix.next.model.ConfigUtil;
import org.lorvalix.next.model.Field;
import org.lorvalix.next.web.cmd.CommandUtilsForTaglib;

public class DataSetTag extends BodyTagSupport {

	private static final long serialVersionUID = 1L;
	/**
	 * Suffix of the data variable name; DataSetsTag searches for it to split each registered data
	 * line back into the dataset id and its JSON.
	 */
	public static final String _JSONDATA = "_jsondata";
	private String cmd;
	private String method;
	private boolean needTotal = true;
	private boolean autoLoad; // 是否自动加载
	private transient Map<String, String> baseParams = new HashMap<String, String>(); // 基本参数
	@SuppressWarnings("unused")
	private transient Map<String, String> separators = new HashMap<String, String>(); // 参数分隔符，一个参数多个值的时候
	private String id; // dataset的ID
	private int pageSize = -1; // 每页显示条数
	private transient HashSet<Field> allFields = new HashSet<Field>();
	private transient Map baseCfg = new HashMap();

	public boolean getNeedTotal() {
		return needTotal;
	}

	/**
	 * 在需要分页查询的情况下，可以通过dataset标签的needTotal属性设置当前Dataset是否需要总记录数，默认值为true。
	 */
	public void setNeedTotal(boolean needTotal) {
		this.needTotal = needTotal;
	}

	private String buildReaderJS() {
		StringBuilder sb = new StringBuilder("recordType:L5.Record.create(");
		sb.append(ConfigUtil.toJavaScript(allFields)).append(")");
		return sb.toString();
	}

	/**
	 * 生成为dataset设置baseParams的脚本。
	 */
	private String buildBaseParams() {
		StringBuilder sb = new StringBuilder();
		// Each entry becomes id.baseParams['name']='value'; for dataset ds1 and key k with value
		// O'Neil the output is ds1.baseParams['k']='O\'Neil';. A null value skips escaping and is
		// appended as the text null.
		Iterator<String> names = baseParams.keySet().iterator();
		while (names.hasNext()) {
			String name = names.next();
			String value = baseParams.get(name);
			// Backslashes are doubled first, so the backslashes that the later replacements add
			// are not doubled again.
			if (value != null) {
				// 转义，避免参数值破坏生成的脚本
				value = value.replace("\\", "\\\\").replace("'", "\\'")
						.replace("</", "<\\/").replace("\r", "\\r").replace("\n", "\\n");
			}
			sb.append(getId()).append(".baseParams['").append(name).append("']='").append(value)
					.append("';");
		}
		return sb.toString();
	}

	private String buildFields() {
		// Joins the field names read through BeanWrapper with commas and then drops the trailing
		// comma, so fields a and b give a,b in HashSet iteration order; with no fields the result
		// is an empty string.
		String result = "";
		if (allFields != null && allFields.size() > 0) {
			Object[] fields = allFields.toArray();
			for (int i = 0; i < fields.length; i++) {
				BeanWrapper wrapper = new BeanWrapper(fields[i]);
				result += wrapper.getPropertyValue("name") + ",";
			}
			result = result.substring(0, result.length() - 1);
		} else {
			return result;
		}
		return result;
	}

	@Override
	public int doStartTag() throws JspException {
		baseCfg.put("id", id);
		baseCfg.put("cmd", cmd);
		if (method != null) {
			baseCfg.put("method", method);
		}
		baseCfg.put("pageSize", pageSize);
		baseCfg.put("needTotal", needTotal);
		// Buffered body evaluation lets the nested record and parameter tags run and fill
		// allFields and baseParams before doEndTag reads them.
		return EVAL_BODY_BUFFERED;
	}

	public void setBaseParams(String key, String value) {
		baseParams.put(key, value);
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			// The getParent casts require the direct parent to be a DataSetsTag, otherwise a
			// ClassCastException ends the tag.
			StringBuilder jsb = new StringBuilder();
			// 定义首尾 window['codeDataSet']= new L5.Dataset({});
			jsb.append("window['").append(getId()).append("']=");
			jsb.append(" new L5.Dataset(").append(toJavaScript()).append(");");
			// 处理baseParams部分
			if (baseParams != null && !baseParams.isEmpty()) {
				jsb.append(buildBaseParams());
			}
			((DataSetsTag) getParent()).addDataSetJS(jsb.toString());

			// With autoLoad the data is fetched during page rendering through
			// CommandUtilsForTaglib, using cmd, method and a copy of the base parameters. The
			// result is registered as id_jsondata=data; and an empty result registers nothing.
			if (isAutoLoad()) {
				ParameterSet params = new ParameterSet();
				if (!baseParams.isEmpty()) {
					params.putAll(baseParams);
				}
				HttpServletRequest request = (HttpServletRequest) pageContext
						.getRequest();
				HttpServletResponse response = (HttpServletResponse) pageContext
						.getResponse();
				ServletContext context = pageContext.getServletContext();
				StringBuilder sb = new StringBuilder();
				// 构建字段名称
				((DataSetsTag) getParent()).addFieldName(buildFields());

				String data = CommandUtilsForTaglib.getJsonData(getCmd(),
						getMethod(), params, request, response, context);
				// 增加自动输出,loading data
				if (!("").equals(data)) {
					String dataId = getId() + _JSONDATA;
					sb.append(dataId).append("=").append(data).append(";");
					((DataSetsTag) getParent()).addJsonData(sb.toString());
				}
			}
		} finally {
			// Clearing in finally empties the collections even when the fetch throws, because the
			// container may reuse this handler for the next dataset tag.
			baseCfg.clear();
			baseParams.clear();
			allFields.clear();
		}
		return EVAL_PAGE;
	}

	private String toJavaScript() {
		StringBuilder sb = new StringBuilder("{");
		appendJSString(sb, ConfigUtil.toJavaScript(baseCfg));
		appendJSString(sb, buildReaderJS());
		sb.append("}");
		return sb.toString();
	}

	// 追加一段配置脚本，必要时在前面补逗号
	private StringBuilder appendJSString(StringBuilder sb, String next) {
		// Trailing spaces are trimmed first so the last real character decides the separator. A
		// comma is added unless the buffer ends in {. Nothing is appended when next is empty or
		// the buffer already ends with a comma. Example: {, then id:'a', then recordType:x gives
		// {id:'a',recordType:x.
		while (sb.charAt(sb.length() - 1) == ' ') {
			sb.deleteCharAt(sb.length() - 1);
		}
		char comma = sb.charAt(sb.length() - 1);
		if (comma != ',' && !"".equals(next)) {
			if (comma != '{') {
				sb.append(",");
			}
			sb.append(next);
		}
		return sb;
	}

	public String getCmd() {
		// A null cmd reads as an empty string; otherwise the stored value is trimmed in place.
		if (cmd == null) {
			return "";
		}
		cmd = cmd.trim();
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean isAutoLoad() {
		return autoLoad;
	}

	public void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public HashSet<Field> getAllFields() {
		return allFields;
	}

	public void addAllFields(HashSet<Field> allFields) {
		this.allFields.addAll(allFields);
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
}
