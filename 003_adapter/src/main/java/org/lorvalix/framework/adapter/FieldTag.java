/*
 * Builds one Field from the tag attributes and hands it to the enclosing RecordTag when the tag
 * ends; each setter writes straight into the current Field.
 */
package org.lorvalix.framework.adapter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.lorvalix.next.model.Field;

public class FieldTag extends TagSupport {
	private static final long serialVersionUID = -3979317044399330694L;
	private transient Field field = new Field();
	@SuppressWarnings("unused")
	private String separator = null;

	public void setDateFormat(String dateFormat) {
		field.setDateFormat(dateFormat);
	}

	public void setDefaultValue(String defaultValue) {
		field.setDefaultValue(defaultValue);
	}

	public void setMapping(String mapping) {
		field.setMapping(mapping);
	}

	public void setName(String name) {
		field.setName(name);
	}

	public void setSortDir(String sortDir) {
		field.setSortDir(sortDir);
	}

	public void setType(String type) {
		field.setType(type);
	}

	public void setRule(String rule) {
		field.setRule(rule);
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	@Override
	public int doEndTag() throws JspException {
		((RecordTag) getParent()).addField(field);
		// A new Field replaces the one handed over, so a reused handler does not change the object
		// that RecordTag now holds in its map.
		field = new Field();
		return SKIP_BODY;
	}
}
