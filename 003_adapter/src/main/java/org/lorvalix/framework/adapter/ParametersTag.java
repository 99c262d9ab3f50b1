/*
 * Forwards each parameter set on the tag into the enclosing DataSetTag's baseParams, so the direct
 * parent must be a DataSetTag.
 */
package org.lorvalix.framework.adapter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ParametersTag extends BodyTagSupport {
	private static final long serialVersionUID = 7107863403656069021L;
	public void setParameter(String key, String value) {
		((DataSetTag)getParent()).setBaseParams(key,value);
	}

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}
}
