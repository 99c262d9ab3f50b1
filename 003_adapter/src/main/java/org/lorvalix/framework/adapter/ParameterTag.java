/*
 * A JSP tag that, when it ends, hands its key and value to the parent tag, which must be a
 * ParametersTag.
 */
package org.lorvalix.framework.adapter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Hands one base parameter to the enclosing ParametersTag.
 */
public class ParameterTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private String key;
	private String value;

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The parent is cast directly, so this tag must sit immediately inside a ParametersTag.
	 * EVAL_PAGE lets the rest of the page run.
	 */
	@Override
	public int doEndTag() throws JspException {
		((ParametersTag) getParent()).setParameter(key, value);
		return EVAL_PAGE;
	}
}
