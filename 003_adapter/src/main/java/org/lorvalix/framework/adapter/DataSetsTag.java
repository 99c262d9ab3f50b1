/*
 * Collects the scripts registered by nested DataSetTags and writes them in doEndTag as one script
 * block run on jQuery document ready. Dataset definitions come first, then preloaded data, then a
 * global init function if the page defines one. The lists are created on first add and reset after
 * output.
 */
package org.lorvalix.framework.adapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSetsTag extends BodyTagSupport {
	private Log logger = LogFactory.getLog(this.getClass());
	private static final long serialVersionUID = 5963900142759523368L;
	private transient List<String> dataset = null;
	private transient List<String> jsondata = null;
	private transient String fieldName = null;

	public void addDataSetJS(String datsetjs) {
		if (dataset == null) {
			dataset = new ArrayList<String>();
		}
		dataset.add(datsetjs);
	}

	public void addJsonData(String data) {
		if (jsondata == null) {
			jsondata = new ArrayList<String>();
		}
		jsondata.add(data);
	}

	public void addFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			pageContext.getOut().println("<script>");
			pageContext.getOut().println(
					"$(document).ready(function() {");

			if (dataset != null) {
				for (int i = 0; i < dataset.size(); i++) {
					pageContext.getOut().println(dataset.get(i));
				}
			}
			if (jsondata != null) {
				for (int i = 0; i < jsondata.size(); i++) {
					// Each entry looks like ds1_jsondata={...}; so the first = ends the name and
					// the last _jsondata before it marks where the id ends. The final semicolon is
					// cut off, which gives ds1 and {...}.
					int sp1 = jsondata.get(i).indexOf("=");
					int sp2 = jsondata.get(i).lastIndexOf(DataSetTag._JSONDATA, sp1);
					if (sp1 != -1 && sp2 != -1) {
						// 取出datasetid
						String dsName = jsondata.get(i).substring(0, sp2);
						// 取出datasetjson数据
						String dsData = jsondata.get(i).substring(sp1 + 1,
								jsondata.get(i).length() - 1);
						// Any occurrence of error in the JSON text shows an alert instead of
						// loading the rows.
						if (dsData
								.indexOf("error") >= 0) {
							pageContext.getOut().println(
									"alert('" + dsName + " 查询出错！');");
						} else {
							pageContext.getOut().println(
									"var " + dsName + "_data=eval(" + dsData
											+ ").rows;");

							pageContext.getOut().println(
									dsName + ".readData(eval(" + dsData
											+ ").rows" + ");");

						}
					}
				}
			}
			pageContext
					.getOut()
					.println(
							"if (typeof init != 'undefined' && init instanceof Function) init();");
			pageContext.getOut().println("});");
			pageContext.getOut().println("</script>");
		} catch (IOException e) {
			logger.error(e);
		}
		dataset = null;
		jsondata = null;
		return EVAL_PAGE;
	}
}
